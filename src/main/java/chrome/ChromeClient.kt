package chrome

import android.webkit.WebChromeClient

/** The pay page's chrome client: the platform's defaults. */
class ChromeClient : WebChromeClient()
