package model

import java.io.Serializable

/** The transaction the payment activity runs: the token, the payment mode's JSON and its type name. */
class TransactionPayload(val token: String, val paymentModeJson: String, val paymentMode: String) : Serializable
