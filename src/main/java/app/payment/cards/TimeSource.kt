/*
 * Supplies the current time in milliseconds through getTimeMillis, whatever clock an
 * implementation uses.
 */
package app.payment.cards

interface TimeSource {
    fun getTimeMillis(): Long
}
