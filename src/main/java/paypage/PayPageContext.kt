package paypage

import android.webkit.JavascriptInterface

/** The page's "PayPageContext": the session's context for the pay page. */
class PayPageContext {
    @get:JavascriptInterface
    var contextData: String? = null
}
