/*
 * Runs a B2B payment-gateway flow: onCreate gets a view model, starts its request with data from
 * the intent or saved state, and handles each value posted to apiResult. A success payload either
 * ends with an error code, launches another app through a VIEW intent for a result, completes a
 * collect, or opens a web view fragment for an accepted URL. Results from the launched app and the
 * collect case are posted back to apiResult as a TxnResult, which the same observer turns into
 * setResult and finish. deeplinkLaunched and the last response are kept in saved state so
 * recreation does not relaunch the app.
 */
package com.valdano.intent.sdk.ui.b2bPg

import androidx.lifecycle.ViewModelProvider
import result.TransactionResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResult
import logging.Logger
import app.webpay.WebPaymentActivity
import app.webview.WebViewFragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import analytics.events.AnalyticsTracker
import core.ObjectFactory
import core.SdkRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ApiError
import model.ApiParseError
import model.ApiRedirect
import model.ApiResponse
import model.ApiSuccess
import model.CollectPayload
import model.TxnResult
import model.WebViewPayload
import paypage.PayPageContext
import viewmodel.B2bPgBaseViewModel
import viewmodel.B2bPgViewModel
import viewmodel.B2bPgViewModelFactory
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import java.net.URL

class B2bPgActivity : WebPaymentActivity() {
    /**
     * Assigned in onCreate before anything reads it; the code below casts it to B2bPgViewModel to
     * reach the payment request.
     */
    private lateinit var b2BPgBaseViewModel: B2bPgBaseViewModel
    /**
     * Becomes true only after the target app is started for a result, and is saved across
     * recreation so a replayed redirect is ignored.
     */
    private var deeplinkLaunched = false

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; every result from the launched app goes to handleUpiResult.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleUpiResult(result)
        }

    /**
     * Turns the launched app's result into a TxnResult. A RESULT_CANCELED with no parsable data
     * falls back to the message of the repository's FAILED entry, otherwise the parsed result's
     * text is used and may be null. Posting it to apiResult makes the observer finish the
     * activity.
     */
    private fun handleUpiResult(result: ActivityResult) {
        val vm = b2BPgBaseViewModel
        val isCancelled = result.resultCode == RESULT_CANCELED
        val upiAppResponse = TransactionResult.fromIntent(result.data)
        val apiResultValue = when {
            isCancelled -> upiAppResponse?.toString() ?: vm.paymentRepository.findByStatus("FAILED")?.message
            else -> upiAppResponse?.toString()
        }
        sendAnalyticsEvent(
            "B2B_PG_UPI_APP_RETURNED_RESULT", mapOf(
                "response" to apiResultValue,
                "isUserCancelled" to isCancelled,
                "targetPackageName" to vm.targetPackageName
            )
        )
        vm.apiResult.value = TxnResult(apiResultValue, isCancelled)
    }

    /**
     * Every exit of the flow passes through here, so each result returned to the caller is also
     * recorded as an analytics event with its extras.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        sendAnalyticsEvent(
            "B2B_PG_MERCHANT_RESULT_SENT",
            mapOf(
                "resultCode" to resultCode.toString(),
                "intentExtras" to (intent.extras?.toString() ?: "")
            )
        )
        setResult(resultCode, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the existing view model after a configuration change, so the
        // factory and the intent extras it receives matter only on first creation.
        if (!::b2BPgBaseViewModel.isInitialized) {
            b2BPgBaseViewModel = ViewModelProvider(this, B2bPgViewModelFactory(objectFactory, intent.extras))
                .get(B2bPgViewModel::class.java)
        }

        // Saved state wins over the intent extra: after recreation the stored response replaces
        // it, and the intent value stays as the fallback when nothing was stored.
        var remoteData = intent.getStringExtra("B2B_PG_Response")
        if (savedInstanceState != null) {
            deeplinkLaunched =
                savedInstanceState.getBoolean("deeplink_launched", false)
            remoteData = savedInstanceState.getString("B2B_PG_Response", remoteData)
        }

        val showLoaderOnLaunch = intent.getBooleanExtra("show_loader_on_launch", true)
        // Card payments with no isExternalCardValidation entry in objectFactory start the request
        // on the IO dispatcher; every other case calls startRequest directly on the main thread.
        if ((b2BPgBaseViewModel as B2bPgViewModel).paymentRequest.paymentMode == B2bPgPaymentModeType.CARD.name &&
            objectFactory.lookup("isExternalCardValidation") == null
        ) {
            Logger.log(
                LOG_TAG,
                "New card details validation required",
                null
            )
            sendAnalyticsEvent("VALIDATE_CARD_DETAILS_INTERNAL_CALL")
            lifecycleScope.launch(Dispatchers.IO) {
                b2BPgBaseViewModel.startRequest(remoteData, showLoaderOnLaunch)
            }
        } else {
            b2BPgBaseViewModel.startRequest(remoteData, showLoaderOnLaunch)
        }

        // LiveData delivers its latest value to a new observer, so after recreation the last
        // response is handled again; deeplinkLaunched stops that from relaunching the app.
        b2BPgBaseViewModel.apiResult.observe(this) { response ->
            handleApiResponse(
                response, showLoaderOnLaunch
            )
        }
        b2BPgBaseViewModel.loaderVisibility.observe(this) { isVisible ->
            updateLoaderVisibility(isVisible)
        }
    }

    /**
     * The response is stored only when non-blank, so a blank one leaves onCreate to fall back to
     * the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deeplink_launched", deeplinkLaunched)
        val response = b2BPgBaseViewModel.response?.takeIf { it.isNotBlank() }
        if (response != null) {
            outState.putString("B2B_PG_Response", response)
        }
    }

    /**
     * Dispatches on the response type: ApiSuccess carries a payload to act on, while TxnResult
     * ends the activity. showLoaderOnLaunch is passed on to a launched app as an extra.
     */
    private fun handleApiResponse(
        it: ApiResponse, showLoaderOnLaunch: Boolean
    ) {
        when (it) {
            is ApiSuccess -> {
                val payload = it.payload
                Logger.log(
                    LOG_TAG,
                    "handling api response: $payload",
                    null
                )
                when (payload) {
                    is ApiError -> handleError(
                        ALL_FAILURE_CASE,
                        payload.message
                    )

                    is ApiParseError -> handleError(
                        ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE,
                        payload.message
                    )

                    is ApiRedirect -> {
                        val uri = Uri.parse(payload.url)
                        val packageName = payload.packageName

                        // A blank package name is reported to the view model and returned to the
                        // caller as an error code instead of launching anything.
                        if (packageName.isBlank()) {
                            b2BPgBaseViewModel.reportError(
                                uri?.toString(),
                                packageName,
                                "TARGET_APP_PACKAGE_NAME_NULL"
                            )
                            Logger.log(
                                LOG_TAG,
                                "Target app package name is null",
                                null
                            )
                            val errorIntent = Intent().apply {
                                putExtra("key_error_code", "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                            }
                            // finish() makes isFinishing true, so the launch below is skipped
                            finishWithResult(RESULT_CANCELED, errorIntent)
                        } else if (deeplinkLaunched) {
                            Logger.log(
                                LOG_TAG,
                                "app intent was already launched",
                                null
                            )
                            return
                        }

                        // Setting the package limits resolution to that one app, so another
                        // handler of the same URI is never chosen.
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            `package` = packageName
                            putExtra(
                                "show_loader_on_launch", showLoaderOnLaunch
                            )
                        }

                        if (isFinishing) {
                            Logger.log(
                                LOG_TAG,
                                "activity is finishing, cannot launch intent",
                                null
                            )
                        } else if (intent.resolveActivity(packageManager) != null) {
                            sendAnalyticsEvent(
                                "B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS",
                                mapOf(
                                    "intentUri" to uri?.toString(),
                                    "targetPackageName" to packageName,
                                    "merchantAppId" to (ObjectFactory.appContext?.packageName
                                        ?: "")
                                )
                            )
                            Logger.log(LOG_TAG, "starting app $packageName", null)
                            activityResultLauncher.launch(intent)
                            // Set only after a successful launch call, so an unresolved intent
                            // leaves the flag false.
                            deeplinkLaunched = true
                        } else {
                            Logger.log(
                                LOG_TAG,
                                "$packageName cannot resolve intent",
                                null
                            )
                            b2BPgBaseViewModel.reportError(
                                uri?.toString(),
                                packageName,
                                "INTENT_RESOLVE_ACTIVITY_NULL"
                            )
                            val errorIntent = Intent().apply {
                                putExtra("key_error_code", "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
                            }
                            finishWithResult(RESULT_CANCELED, errorIntent)
                        }
                    }
                    // No other app or page is involved: posting a non-cancelled TxnResult
                    // re-enters this method through the observer and finishes with RESULT_OK and
                    // "OK".
                    CollectPayload -> {
                        val vm = b2BPgBaseViewModel
                        sendAnalyticsEvent("B2B_PG_HANDLE_COLLECT")
                        vm.apiResult.value = TxnResult("OK", false)
                    }
                    is WebViewPayload -> {
                        val url = payload.url
                        val merchantAppId = ObjectFactory.appContext?.packageName
                        sendAnalyticsEvent(
                            "B2B_PG_WEBVIEW_OPENING_STARTED",
                            mapOf(
                                "url" to url,
                                "merchantAppId" to (merchantAppId ?: "")
                            )
                        )
                        if (url.isBlank() || isUrlValid(url).not()) {
                            handleError(
                                ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR,
                                url
                            )
                        } else {
                            Logger.log(LOG_TAG, "opening in wv", null)
                            val payPageContext: PayPageContext = payload.payPageContext
                            // The loader is hidden and payPageContext stored in objectFactory
                            // before the fragment is added, and the fragment gets that same
                            // objectFactory as a parcelable argument beside the URL.
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            objectFactory.put(payPageContext, "payPageContext")
                            supportFragmentManager.beginTransaction().add(
                                findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id,
                                WebViewFragment().apply {
                                    arguments = Bundle().apply {
                                        putString("URL", url)
                                        putParcelable("data_factory", this@B2bPgActivity.objectFactory)
                                    }
                                }
                            ).commit()
                        }
                    }
                }
            }

            is TxnResult -> {
                // Both outcomes carry the transaction result under key_txn_result; only the
                // cancelled flag chooses RESULT_CANCELED over RESULT_OK.
                val txnResult = it.txnResult
                val resultIntent = Intent().apply {
                    putExtra("key_txn_result", txnResult)
                }
                Logger.log(
                    LOG_TAG,
                    "exiting, was cancelled = ${it.cancelled}, key_txn_result = $txnResult",
                    null
                )
                when (it.cancelled) {
                    true -> {
                        finishWithResult(RESULT_CANCELED, resultIntent)
                    }

                    else -> {
                        finishWithResult(RESULT_OK, resultIntent)
                    }
                }
            }
        }
    }

    /**
     * A null value leaves the progress bar unchanged; true shows it, false hides it with GONE so
     * it takes no layout space.
     */
    private fun updateLoaderVisibility(isVisible: Boolean?) {
        isVisible?.let { visible ->
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val visibility = when (visible) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            progressBar.visibility = visibility
        }
    }

    /**
     * The message extra is added only when non-null, so a null message yields an intent with the
     * error code alone.
     */
    private fun handleError(errorCode: String, errorMessage: String?) {
        val resultIntent = Intent().apply {
            putExtra("key_error_code", errorCode)
            errorMessage?.let { putExtra("key_error_result", it) }
        }
        finishWithResult(RESULT_CANCELED, resultIntent)
    }

    /**
     * Any exception from fetching the tracker, building the event or saving it is swallowed, so a
     * missing tracker just drops the event.
     */
    private fun sendAnalyticsEvent(eventName: String, params: Map<String, Any?> = emptyMap()) {
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent(eventName)
            for ((key, value) in params) {
                // put takes the value first and the key second.
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures must not affect the payment flow
        }
    }

    // only https URLs on the trusted host that do not mention javascript are opened in the web view
    private fun isUrlValid(url: String?) = !url.isNullOrEmpty() && url.lowercase()
        .startsWith("https://") && URL(url).host.endsWith(TRUSTED_HOST_SUFFIX)
            && url.lowercase().contains("javascript").not()

    /**
     * The error codes below are what callers receive under key_error_code; LOG_TAG only labels log
     * lines.
     */
    companion object {
        private const val LOG_TAG = "PgActivity"
        private const val TRUSTED_HOST_SUFFIX = ".payments.example"
        private const val ALL_FAILURE_CASE = "ERROR_B2B_API_RETURNED_ERROR"
        private const val ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE =
            "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE"
        private const val ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR =
            "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR"
    }

}
