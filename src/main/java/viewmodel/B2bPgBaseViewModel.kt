package viewmodel

import analytics.events.AnalyticsTracker
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import logging.Logger
import model.ApiError
import model.ApiParseError
import model.ApiRedirect
import model.ApiResponse
import model.ApiSuccess
import model.CollectPayload
import model.WebViewPayload
import org.json.JSONException
import org.json.JSONObject
import paypage.PayPageContext
import result.PaymentRepository

/** A payment's state: the backend's answer, the loader and the app that is opened. */
abstract class B2bPgBaseViewModel(val objectFactory: ObjectFactory) : ViewModel() {
    val paymentRepository = PaymentRepository
    var targetPackageName: String? = null
    val apiResult = MutableLiveData<ApiResponse>()
    protected val loader = MutableLiveData<Boolean>()
    val loaderVisibility: LiveData<Boolean> get() = loader

    /** The backend's raw answer, kept so that a restore replays it. */
    @Volatile
    var response: String? = null

    /** Runs the work off the main thread; ends with the view model. */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Acts on [remoteData], a saved answer, or asks the backend when there is none. */
    abstract fun startRequest(remoteData: String?, showLoaderOnLaunch: Boolean)

    /** Reports why an app could not be opened; the activity finishes on its own. */
    fun reportError(uri: String?, packageName: String, reason: String) {
        Logger.log("PgViewModel", "cannot open $uri in '$packageName': $reason", null)
        try {
            val tracker = objectFactory.get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
            event.put(uri, "intentUri")
            event.put(packageName, "targetPackageName")
            event.put(reason, "reason")
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures must not affect the payment flow
        }
    }

    /**
     * Reads an answer: {"action": "INTENT", "url", "packageName"}, {"action": "COLLECT"} or
     * {"action": "WEBVIEW", "url"}; any other object is an error with its "message".
     */
    protected fun parse(body: String?): ApiResponse = try {
        val json = JSONObject(body ?: throw JSONException("empty response"))
        ApiSuccess(
            when (json.optString("action")) {
                "INTENT" -> ApiRedirect(json.getString("url"), json.optString("packageName"))
                    .also { targetPackageName = it.packageName }
                "COLLECT" -> CollectPayload
                "WEBVIEW" -> WebViewPayload(json.getString("url"), PayPageContext())
                else -> ApiError(json.optString("message", null))
            }
        )
    } catch (e: JSONException) {
        ApiSuccess(ApiParseError(e.message))
    }

    override fun onCleared() = scope.cancel()
}
