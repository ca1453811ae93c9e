/*
 * A card payment mode whose JSON form carries all five entered fields, unchanged, for the backend.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/** A card the user enters: digits only, month "MM", year "YYYY". */
class NewCardPaymentMode(
    val cardNumber: String,
    val cvv: String,
    val expiryMonth: String,
    val expiryYear: String,
    val cardHolderName: String
) : PaymentMode(B2bPgPaymentModeType.CARD) {
    /**
     * A new object on each read, with each field under its own name; nothing is checked or
     * reformatted here.
     */
    override val jsonRepresentation: JSONObject
        get() = JSONObject()
            .put("cardNumber", cardNumber)
            .put("cvv", cvv)
            .put("expiryMonth", expiryMonth)
            .put("expiryYear", expiryYear)
            .put("cardHolderName", cardHolderName)
}
