/*
 * Hosts a web view in a fragment and exposes native objects to its page scripts. onViewCreated
 * reads an ObjectFactory from the fragment arguments, builds the bridge and store objects from it,
 * registers them as script interfaces, restores any saved state and then loads the URL argument.
 * The activity-scoped WebViewModel's updates are observed for the view's lifetime. onDestroy
 * removes the same interface names, destroys the web view and flushes the HTTP response cache if
 * the factory holds one; webView and objectFactory are set only in onViewCreated, so the later
 * callbacks rely on it having run.
 */
package app.webview

import android.net.http.HttpResponseCache
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import chrome.ChromeClient
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.widgets.PhWebView
import core.InitializationBundle
import core.ObjectFactory
import jsbridge.BridgeHandler
import jsbridge.DataStore
import jsbridge.PermissionManager
import app.webpay.WebPaymentActivity
import paypage.PayPageContext
import androidx.lifecycle.ViewModelProvider
import session.SessionInfo
import viewmodel.WebViewModel
import webclient.WebClient

class WebViewFragment : Fragment() {
    /**
     * These lateinit fields are assigned in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bridgeHandler: BridgeHandler
    lateinit var dataStore: DataStore
    lateinit var objectFactory: ObjectFactory
    /**
     * One instance is registered under both the SMSManager and PermissionManager script names.
     */
    val permissionManager: PermissionManager = PermissionManager()

    lateinit var webView: PhWebView
    lateinit var webViewModel: WebViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onDestroy() {
        webView.removeAllViews()
        webView.stopLoading()
        webView.webChromeClient = null
        // The names removed here match the ones added in onViewCreated.
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.removeJavascriptInterface("PayPageContext")
        webView.clearHistory()
        // After destroy the web view must not be used; the response cache, looked up under
        // HttpResponseCache's canonical class name, is flushed only when the factory returns one.
        webView.destroy()
        (objectFactory.lookup(HttpResponseCache::class.java.canonicalName) as HttpResponseCache?)?.flush()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // super is not called, so only the web view's state is written into outState;
        // onViewCreated reads it back.
        webView.saveState(outState)
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = requireView().findViewById(R.id.webView)
        // A missing data_factory argument fails here with a NullPointerException.
        objectFactory = arguments?.getParcelable("data_factory")
            ?: throw NullPointerException("null cannot be cast to non-null type core.ObjectFactory")

        webViewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)
        val bundle = objectFactory.get(InitializationBundle::class.java)
        // Only a WebPaymentActivity host is placed in the bundle as bridgeCallback, before that
        // bundle builds BridgeHandler and DataStore.
        if (activity is WebPaymentActivity) {
            bundle.put("bridgeCallback", activity)
        }
        bridgeHandler = objectFactory.get(BridgeHandler::class.java, bundle)
        dataStore = objectFactory.get(DataStore::class.java, bundle)
        // A secure page may not load insecure subresources.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webChromeClient = ChromeClient()
        // A payPageContext stored in the factory is reused, otherwise a new one is made; either
        // way its contextData comes from SessionInfo.
        var payPageContext = objectFactory.lookup("payPageContext") as PayPageContext?
        if (payPageContext == null) {
            payPageContext = PayPageContext()
        }
        payPageContext.contextData =
            objectFactory.get(SessionInfo::class.java).contextData()
        // native objects exposed to the page's scripts
        webView.addJavascriptInterface(payPageContext, "PayPageContext")
        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        webView.addJavascriptInterface(permissionManager, "SMSManager")
        webView.addJavascriptInterface(permissionManager, "PermissionManager")
        webView.webViewClient = WebClient(this)
        // Passing true clears the disk cache files as well as the in-memory cache.
        webView.clearCache(true)
        // This brings back the back/forward list saved in onSaveInstanceState, which the size
        // check below relies on.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        // Tying the observer to viewLifecycleOwner stops delivery once the fragment's view is
        // destroyed.
        webViewModel.updates.observe(
            viewLifecycleOwner,
            FragmentObserver(0, this)
        )
        val url = arguments?.getString("URL")
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        // A restored web view keeps its pages; only a new one loads the URL.
        if (webView.copyBackForwardList().size == 0) {
            webView.loadUrl(url)
        }
    }
}
