package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/** How a transaction is paid; its JSON form goes to the backend. */
abstract class PaymentMode(val type: B2bPgPaymentModeType) {
    abstract val jsonRepresentation: JSONObject?
}
