/*
 * Receives one card check's outcome: onValid, or onInvalid with an error message.
 */
package cardvalidation

interface CardValidationListener {
    fun onValid()

    fun onInvalid(errorMessage: String)
}
