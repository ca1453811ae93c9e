package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONArray
import org.json.JSONObject

/** Pays in the wallet app: with one click, or within the given instrument constraints. */
class PpeIntentPaymentMode(
    private val oneClickPay: Boolean = false,
    private val instrumentConstraints: JSONArray? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {
    override val jsonRepresentation: JSONObject
        get() = JSONObject().put("oneClickPay", oneClickPay).put("instrumentConstraints", instrumentConstraints)
}
