package jsbridge

import android.webkit.JavascriptInterface
import app.webpay.ResultCallbackInvoker
import app.webpay.WebPaymentActivity
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory
import utils.IntentUtils

/**
 * The page's "NativeSDK": opens apps for the page in the activity given as "bridgeCallback". Each
 * answer reaches the page as a call of its callback, with the context it passed.
 */
class BridgeHandler : ObjectFactoryInitializationStrategy {
    private var host: WebPaymentActivity? = null

    override fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        host = initializationBundle?.get("bridgeCallback") as WebPaymentActivity?
    }

    override fun isCached(): Boolean = false

    /** Opens [intentUrl] in [packageName] (any app when blank); runs on the main thread. */
    @JavascriptInterface
    fun invokeAppIntent(context: String?, intentUrl: String, packageName: String?, callback: String?) {
        host?.let { it.runOnUiThread { it.invokeAppIntent(context, intentUrl, packageName, callback) } }
    }

    /** Answers "true" or "false". */
    @JavascriptInterface
    fun isAppInstalled(context: String?, packageName: String, callback: String?) {
        host?.let { ResultCallbackInvoker(it, callback, context)(IntentUtils.isAppInstalled(it, packageName).toString()) }
    }
}
