/*
 * Tags each PaymentMode: entered card, hosted pay page, wallet intent or UPI intent.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

enum class B2bPgPaymentModeType {
    CARD, PAY_PAGE, PPE_INTENT, UPI_INTENT
}
