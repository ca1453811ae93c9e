package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/** Pays in the UPI app [targetApp] (a package name), or in the one the user picks when null. */
class UpiIntentPaymentMode(val targetApp: String? = null) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {
    override val jsonRepresentation: JSONObject
        get() = JSONObject().put("targetApp", targetApp)
}
