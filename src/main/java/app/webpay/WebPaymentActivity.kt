/*
 * Hosts a web payment page that asks to open external apps and reports each outcome back to the
 * page's JavaScript through the view model. onCreate must run first: it takes the object factory
 * from the launching intent, which the result handler and sendCallbackToWeb use, and registers an
 * HTTP response cache once. invokeAppIntent saves the callback and context in shared pending
 * fields, replies at once with launch success or failure, and starts the resolved app for a
 * result. The launcher's handler then reuses the pending fields to send the final result. Back
 * presses show a confirmation dialog that posts STAY or EXIT.
 */
package app.webpay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import bridge.AppIntentBridge
import constants.PackageInfoProvider
import analytics.events.AnalyticsTracker
import core.InitializationBundle
import core.ObjectFactory
import core.SdkRegistry
import logging.Logger
import model.ResponseType
import nav.BackPressTracker
import org.json.JSONObject
import result.TransactionResult
import state.EvaluateJs
import state.WebAction
import utils.IntentUtils
import viewmodel.WebViewModel
import java.io.File

abstract class WebPaymentActivity : AppCompatActivity(), AppIntentBridge {

    lateinit var objectFactory: ObjectFactory
    lateinit var webViewModel: WebViewModel
    var pendingCallbackId: String? = null
    var pendingContext: String? = null
    private val backPressController = BackPressTracker()
    /**
     * Registered while the field initializes, because registration must happen before the activity
     * starts; the handler reads objectFactory, so it relies on onCreate having run.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val transactionResult = TransactionResult.fromIntent(r.data)
        val failedResponse = objectFactory.createResponse("FAILED")
        var message: String? = transactionResult?.toString() ?: failedResponse.asString()
        val type: ResponseType
        // Any result code other than RESULT_CANCELED counts as OK and sends no message. On cancel,
        // the message is the parsed transaction result, or the factory's "FAILED" response when
        // fromIntent returns null.
        if (r.resultCode == Activity.RESULT_CANCELED) {
            type = ResponseType.RESULT_CANCELLED
        } else {
            type = ResponseType.RESULT_OK
            message = null
        }
        val result = IntentUtils.buildResponse(type, message)
        // Answers the callback saved by the most recent invokeAppIntent call, since the pending
        // fields hold only the latest request.
        sendCallbackToWeb(pendingCallbackId, null, null, pendingContext, result)
        val context = pendingContext
        val callbackId = pendingCallbackId
        val eventData = mapOf(Pair("request", result), Pair("context", context ?: ""), Pair("callback", callbackId ?: ""))
        // Tracking exceptions are caught and dropped, so analytics cannot block the reply already
        // sent above.
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (exception: Exception) {
        }
    }

    override fun onBackPressed() {
        backPressController.onBackPressed()
        // super.onBackPressed is not called, so the activity closes only when Yes is chosen; No or
        // cancelling the dialog posts STAY instead.
        AlertDialog.Builder(this)
            .setOnCancelListener { dialog: DialogInterface ->
                webViewModel.events.postValue(WebAction.STAY)
            }
            .setMessage(getString(R.string.payment_cancel_confirmation))
            .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                webViewModel.events.postValue(WebAction.EXIT)
                try {
                    val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                    tracker.saveEvent(tracker.createEvent("WEB_ACTIVITY_BACK_PRESSED"))
                } catch (exception: Exception) {
                }
                // finish runs only after EXIT has been posted and tracking has been attempted.
                finish()
            }
            .setNegativeButton(getString(R.string.no)) { dialog, which ->
                webViewModel.events.postValue(WebAction.STAY)
                dialog.dismiss()
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)
        // The cast throws if the extra is missing or of another type; every later use of
        // objectFactory depends on this line.
        objectFactory = intent.getParcelableExtra<Parcelable>("data_factory") as ObjectFactory
        webViewModel = ViewModelProvider(this).get(WebViewModel::class.java)
        // Set before the cache block, which reads appContext with a non-null assertion.
        ObjectFactory.appContext = applicationContext
        val initializationBundle = objectFactory.get(InitializationBundle::class.java)
        initializationBundle.put("ObjectFactory", objectFactory)
        val canonicalName = HttpResponseCache::class.java.canonicalName
        // A factory entry keyed by the cache's canonical name shows that a cache was already
        // registered, so later creations skip this block.
        if (objectFactory.lookup(canonicalName) == null) {
            try {
                // Reuses a process-wide installed cache if there is one. Otherwise it installs a
                // 1,048,576-byte (1 MiB) cache in a paymentsdkcache folder under the app cache
                // directory; any failure leaves no entry registered.
                var installed = HttpResponseCache.getInstalled()
                if (installed == null) {
                    val parentFile = ObjectFactory.appContext!!.cacheDir
                    objectFactory.get(PackageInfoProvider::class.java)
                    val cacheDir = File(parentFile, "paymentsdkcache")
                    objectFactory.get(PackageInfoProvider::class.java)
                    installed = HttpResponseCache.install(cacheDir, 1048576)
                }
                objectFactory.put(installed, HttpResponseCache::class.java.canonicalName)
            } catch (e: Exception) {
            }
        }
    }

    fun invokeAppIntent(context: String?, intentUrl: String, packageName: String?, callback: String?) {
        Logger.log("WebPaymentActivity", "invoking app intent, url=" + intentUrl, null)
        try {
            // Saved before resolving so the result handler can answer the same callback and
            // context; each call overwrites the previous values.
            pendingCallbackId = callback
            pendingContext = context
            val uri = Uri.parse(intentUrl)
            val intent = Intent("android.intent.action.VIEW", uri)
            // A null or blank package name leaves the intent open to any app that handles the URI.
            if (packageName != null && !packageName.isBlank()) {
                intent.setPackage(packageName)
            }
            // While the activity is finishing, nothing is launched and no callback is sent.
            if (!this.isFinishing) {
                if (intent.resolveActivity(this.packageManager) != null) {
                    val response = IntentUtils.buildResponse(ResponseType.APP_INTENT_LAUNCH_SUCCESS, null)
                    Logger.logStatus("SUCCESS", response)
                    // The page gets a launch-success reply first, and the final result follows
                    // from the launcher handler.
                    sendCallbackToWeb(callback, null, null, context, response)
                    resultLauncher.launch(intent)
                    return
                } else {
                    Logger.log("WebPaymentActivity", "no pkg found to launch intent", null)
                    Logger.logStatus("FAILED", "INTENT_RESOLVE_ACTIVITY_NULL")
                    val failure = IntentUtils.buildResponse(ResponseType.APP_INTENT_LAUNCH_FAILED, "INTENT_RESOLVE_ACTIVITY_NULL")
                    // Failures pass the built response in the error slot and leave response null.
                    sendCallbackToWeb(callback, failure, null, context, null)
                    return
                }
            }
        } catch (e: Exception) {
            // Parse or launch exceptions are reported as GENERIC_EXCEPTION carrying the exception
            // message.
            Logger.log("WebPaymentActivity", "error in invokeAppIntent", e)
            Logger.logStatus("FAILED", e.localizedMessage)
            val failure = IntentUtils.buildResponse(ResponseType.GENERIC_EXCEPTION, e.localizedMessage)
            sendCallbackToWeb(callback, failure, null, context, null)
        }
    }

    /**
     * Null arguments become the text null through toString before quoting, and callback is
     * inserted unquoted as the function name. For example, callback "cb", context "c", response
     * "{}" and the rest null give javascript:cb("null"  , "null" , "c" , "{}").
     */
    fun sendCallbackToWeb(
        callback: String?,
        error: String?,
        extra: String?,
        context: String?,
        response: String?
    ) {
        objectFactory.get(PackageInfoProvider::class.java)
        // Each value goes in as a quoted string literal, so quotes or script in it stay text.
        val script = String.format(
            "javascript:%s(%s  , %s , %s , %s)", callback,
            JSONObject.quote(error.toString()), JSONObject.quote(extra.toString()),
            JSONObject.quote(context.toString()), JSONObject.quote(response.toString())
        )
        // postValue hands the script to the main thread; if several scripts are posted before
        // delivery, observers see only the last one.
        if (!this.isFinishing) {
            webViewModel.events.postValue(EvaluateJs(script))
        }
    }
}
