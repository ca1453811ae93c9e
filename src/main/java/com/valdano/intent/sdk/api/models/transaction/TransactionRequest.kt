/*
 * A transaction request that adds the payment mode, as passed to startTransaction.
 */
package com.valdano.intent.sdk.api.models.transaction

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode
) : BaseTransactionRequest(orderId, token) {

    /**
     * Prints like "paymentMode = CARD | orderId = o1", still without the token.
     */
    override fun toString(): String = "paymentMode = ${paymentMode.type} | ${super.toString()}"
}
