/*
 * Order id and token of a transaction; this toString leaves the token out.
 */
package com.valdano.intent.sdk.api.models.transaction

abstract class BaseTransactionRequest(open val orderId: String, open val token: String) {
    override fun toString(): String = "orderId = $orderId"
}
