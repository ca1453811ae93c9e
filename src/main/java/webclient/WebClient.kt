package webclient

import android.webkit.WebViewClient
import app.webview.WebViewFragment

/** The pay page's client: pages load in [fragment]'s web view. */
class WebClient(val fragment: WebViewFragment) : WebViewClient()
