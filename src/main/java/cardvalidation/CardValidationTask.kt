/*
 * Awaits the shared card config's suspend check on a new card, then reports exactly one of onValid
 * or onInvalid to the listener.
 */
package cardvalidation

import app.payment.cards.PaymentCardValidator
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import core.ObjectFactory

/** Validates a card against the card config and tells the listener the outcome. */
class CardValidationTask(
    private val newCardPaymentMode: NewCardPaymentMode,
    private val objectFactory: ObjectFactory,
    isExternal: Boolean,
    private val listener: CardValidationListener
) {
    suspend fun execute() {
        if (PaymentCardValidator.cardConfigInstance.validateCardAsync(newCardPaymentMode, objectFactory)) {
            listener.onValid()
        } else {
            // The message is read from PaymentCardValidator's shared errorMessage after the check
            // has returned false.
            listener.onInvalid(PaymentCardValidator.errorMessage)
        }
    }
}
