package app.webview

import android.webkit.ValueCallback
import androidx.lifecycle.Observer
import state.EvaluateJs
import state.WebEvent

/** Type 0: runs each script from the activity in [target]'s web view, on the UI thread. */
class FragmentObserver(val type: Int, val target: Any) : Observer<WebEvent> {
    override fun onChanged(event: WebEvent?) {
        if (type == 0 && event is EvaluateJs) {
            val fragment = target as WebViewFragment
            fragment.webView.post(TaskRunnable(0, fragment, event.script))
        }
    }
}

/** Receives what a script evaluated to; the page's answers need nothing back. */
class JavascriptCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
