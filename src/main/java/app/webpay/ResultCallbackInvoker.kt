/*
 * Forwards each response string to the host's web callback with the stored callback and context.
 */
package app.webpay

class ResultCallbackInvoker(
    val host: WebPaymentActivity,
    val callback: String?,
    val context: String?
) : (String) -> Unit {

    override fun invoke(response: String) {
        host.sendCallbackToWeb(callback, null, null, context, response)
    }

}
