/*
 * The pay page mode is a single shared object with nothing to send.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/** The hosted checkout page. */
object PayPagePaymentMode : PaymentMode(B2bPgPaymentModeType.PAY_PAGE) {
    /**
     * Empty JSON, made new on each read.
     */
    override val jsonRepresentation: JSONObject
        get() = JSONObject()
}
