package app.webpay

import kotlin.jvm.internal.Lambda

class ResultCallbackInvoker(
    val host: WebPaymentActivity,
    val callback: String?,
    val context: String?
) : Lambda<Unit>(1), Function1<String, Unit> {

    override fun invoke(response: String) {
        host.sendCallbackToWeb(callback, null, null, context, response)
    }

}
