/*
 * Lets a merchant app fetch the user's saved PhonePe payment instruments and, when the backend
 * asks for consent, launch the PhonePe app to link the account. The merchant first registers a
 * provider, a LifecycleCoroutineScope and an ActivityResultCaller through the set methods.
 * getUserInstruments and linkPhonePe stop at their first check, recording only an analytics error,
 * while a piece they need is null. linkPhonePe launches the stored consent URL, and
 * handleActivityResult runs getUserInstruments again after a successful consent. Every merchant
 * callback and PpeTaskLambda is launched in the lifecycle scope with launchWhenStarted, so nothing
 * is sent while that scope is unset.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleCoroutineScope
import appcomm.OneClickPaymentCheckAppCommMethod
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import constants.PaymentGatewayVersion
import analytics.events.AnalyticsTracker
import core.ObjectFactory
import core.SdkRegistry
import data.JsonModel
import model.ConfigRepository
import http.ApiResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import network.GetInstrumentsResponseNetwork
import network.InstrumentNetwork
import network.InstrumentsApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ppe.instruments.InstrumentsResultLambda
import ppe.instruments.LinkButtonHideLambda
import ppe.instruments.PpeTaskLambda
import utils.IntentUtils

/**
 * An object-container that includes utility functions to get user saved instruments on PhonePe and link
 * PhonePe account for further usage in the app.
 */
object PhonePeUserAccount {

    /**
     * Assigned only inside getUserInstruments. linkPhonePe, startGetInstrumentsApiCall,
     * handleSavedInstruments, isOneClickPaymentPossible and isInvalidConsentUrl (for a non-empty
     * URL) read it, so reaching them before the first getUserInstruments call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var objectFactory: ObjectFactory

    // Provider that receives the callbacks sent to the merchant app
    internal var phonePeUserAccountProvider: PhonePeUserAccountProvider? = null

    /**
     * Scope in which every callback and PpeTaskLambda is launched with launchWhenStarted; while it
     * is null, those launches are skipped without error.
     */
    private var lifecycleCoroutineScope: LifecycleCoroutineScope? = null
    /**
     * True from the moment linkPhonePe launches the consent intent until handleActivityResult
     * receives a result; a linkPhonePe call in between gets DUPLICATE_INTENT_LAUNCH instead of a
     * second launch.
     */
    private val intentLaunchInProgress: AtomicBoolean = AtomicBoolean(false)

    // [ActivityResultLauncher] instance that is initialized when setActivityResultCaller is called.
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Consent deep link from the last CONSENT_INTENT response; it stays empty until then, and
     * linkPhonePe treats an empty value as an invalid URL.
     */
    private var consentUrl = ""
    /**
     * Token from the last getUserInstruments call, reused to fetch instruments again after consent
     * succeeds in handleActivityResult.
     */
    internal var userToken = ""

    /**
     * Function call to send request to PhonePe App to fetch all the user's saved instruments on PhonePe.
     * @param token - token produced by merchant's backend that is used to authenticate the merchant for the
     * call to PhonePe App.
     */
    @JvmStatic
    @MerchantAPI
    fun getUserInstruments(token: String) {
        // Without a scope or provider no callback could reach the merchant, so this only records
        // an SDK_ERROR analytics event and returns.
        if (lifecycleCoroutineScope == null || phonePeUserAccountProvider == null) {
            reportNotInitialized(PaymentGatewayVersion.SDK_GET_SAVED_INSTRUMENTS)
            return
        }
        // The scope is known to be set here, so this failure can go out as a regular instruments
        // callback.
        if (ObjectFactory.appContext == null) {
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.SDK_INIT_NOT_CALLED,
            )
            return
        }
        Logger.log(
            "PhonePeUserAccount",
            "getUserInstruments called",
            null
        )
        val apiCalledParams = mutableMapOf("sdkApiName" to "SDK_GET_SAVED_INSTRUMENTS")
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // objectFactory is first assigned here, so every later method that reads it depends on
        // this call having run.
        objectFactory = SdkRegistry.getObjectFactory()
        userToken = token

        objectFactory.put(token, "KEY_PRIMER_TOKEN")

        // Started on the IO dispatcher without waiting; the pre-checks below run regardless of
        // whether it has finished.
        CoroutineScope(Dispatchers.IO).launch {
            SdkRegistry.consumePrimerToken()
        }

        // Simulator mode switches the deep-link scheme; isInvalidConsentUrl applies the same
        // switch to consent URLs.
        val linkInstrumentsUrl =
            if (!SdkRegistry.isSimulatorEnabled(objectFactory)) "ppe://linkinstruments" else "ppesim://linkinstruments"
        // Stays null only when every pre-check passes; the first failing check sets it and the
        // later checks are skipped.
        var resultCode: InstrumentsResultCode? = null

        if (userToken.isEmpty()) {
            resultCode = InstrumentsResultCode.INVALID_TOKEN
        } else if (!IntentUtils.isAppInstalled(
                ObjectFactory.appContext,
                IntentUtils.getPhonePePackageName(objectFactory)
            )
        ) {
            resultCode = InstrumentsResultCode.APP_NOT_INSTALLED
        } else if (!objectFactory.get(ConfigRepository::class.java).store.getPreferences()
                .getBoolean(
                    "payment_options_is_enabled",
                    true
                )
        ) {
            // The preference defaults to true, so the feature counts as enabled when the key was
            // never stored.
            resultCode = InstrumentsResultCode.FEATURE_NOT_ENABLED
        } else {
            // activeNetworkInfo is null when no network is active, which is handled the same as a
            // disconnected network.
            val netInfo =
                (ObjectFactory.appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .activeNetworkInfo
            if (netInfo == null || !netInfo.isConnectedOrConnecting) {
                resultCode = InstrumentsResultCode.NETWORK_UNAVAILABLE
            } else {
                val uri =
                    Uri.parse(linkInstrumentsUrl)
                val intent =
                    Intent().apply {
                        data = uri
                        setPackage(
                            IntentUtils.getPhonePePackageName(objectFactory)
                        )
                    }
                // PhonePe is known to be installed at this point, so when no activity resolves the
                // link URL the result is OLD_APP.
                val resolveInfoList =
                    IntentUtils.queryIntentActivities(objectFactory, intent)
                if (resolveInfoList.isNullOrEmpty()) {
                    resultCode = InstrumentsResultCode.OLD_APP
                }
            }
        }
        if (resultCode != null) {
            Logger.log(
                "PhonePeUserAccount",
                "pre-checks failed with " + resultCode,
                null
            )
            // Every failed pre-check goes out as an instruments callback with no instrument list.
            sendInstrumentsReadyCallback(resultCode)
        } else {
            Logger.log(
                "PhonePeUserAccount",
                "pre-checks passed",
                null
            )
            // PpeTaskLambda(0) is launched in the lifecycle scope and runs once the lifecycle is
            // at least STARTED.
            lifecycleCoroutineScope?.launchWhenStarted {
                PpeTaskLambda(0).run()
            }
        }
    }

    /**
     * Function called by the merchant application to launch PhonePe with the consent url
     * for linking the user's PhonePe account.
     */
    @JvmStatic
    @MerchantAPI
    fun linkPhonePe() {
        // Linking also needs the launcher from setActivityResultCaller, which getUserInstruments
        // does not check.
        if (lifecycleCoroutineScope == null || phonePeUserAccountProvider == null || activityResultLauncher == null) {
            reportNotInitialized(PaymentGatewayVersion.LINK_SAVED_INSTRUMENTS_STARTED)
            return
        }
        Logger.log(
            "PhonePeUserAccount",
            "link ppe account called with " + consentUrl + " uri",
            null
        )
        val intentUriParams = mapOf("intentUri" to consentUrl)
        val apiCalledParams = mutableMapOf("sdkApiName" to "LINK_SAVED_INSTRUMENTS_STARTED")
        if (intentUriParams.isNotEmpty()) {
            apiCalledParams.putAll(intentUriParams)
        }
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }

        // An empty URL, meaning no CONSENT_INTENT response has been handled yet, or one with the
        // wrong scheme for the current mode hides the link button instead of launching.
        if (isInvalidConsentUrl(consentUrl)) {
            sendHideLinkButtonCallback(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        // intent to be instantiated with the consent url for link PhonePe account
        val uri = Uri.parse(consentUrl)
        val intent = Intent().apply {
            data = uri
            setPackage(
                IntentUtils.getPhonePePackageName(objectFactory)
            )
        }
        // This runs before the duplicate-launch guard, so a failed resolution never sets
        // intentLaunchInProgress.
        val resolveInfoList =
            IntentUtils.queryIntentActivities(objectFactory, intent)
        if (resolveInfoList.isNullOrEmpty()) {
            // No matching android components found on the device to handle the intent
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }
        Logger.log(
            "PhonePeUserAccount",
            "all good in link method",
            null
        )
        // safety check
        if (intentLaunchInProgress.get()) {
            // Rejected while an earlier launch is still waiting for its result; additionalInfo
            // carries the consent URL.
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                additionalInfo = consentUrl
            )
            return
        }
        // Set before launching; only handleActivityResult clears it, so it stays true until
        // PhonePe returns a result.
        intentLaunchInProgress.set(true)
        Logger.log(
            "PhonePeUserAccount",
            "launching intent to take consent",
            null
        )
        // Host and scheme come from the parsed intent data; orEmpty keeps the values non-null when
        // the URI has none.
        val launchParams = mutableMapOf(
            "intentUri" to consentUrl,
            "intentHost" to intent.data?.host.orEmpty(),
            "intentSchema" to intent.data?.scheme.orEmpty(),
        )
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("PHONEPE_APP_LAUNCHED")
            for ((key, value) in launchParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // The result arrives asynchronously in handleActivityResult through the callback
        // registered in registerActivityResultCaller.
        activityResultLauncher?.launch(intent)
    }

    /**
     * Handles the result returned by the PhonePe app after the consent intent was launched.
     * On a successful consent the instruments are fetched again.
     */
    private fun handleActivityResult(result: ActivityResult) {
        // Cleared first, so a new linkPhonePe call is allowed whatever the outcome below.
        intentLaunchInProgress.set(false)
        Logger.log(
            "PhonePeUserAccount",
            "got result from ppe app",
            null
        )
        val resultCode = result.resultCode
        val data = result.data
        // Null when PhonePe returns no data or no Status extra; the analytics event then records
        // an empty string.
        val status = data?.extras?.getString("Status")
        val resultParams = mutableMapOf(
            "resultCodeStr" to resultCode.toString(),
            "resultData" to (status ?: "")
        )
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("PHONEPE_APP_RETURNED_RESULT")
            for ((key, value) in resultParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // Three outcomes are possible. RESULT_OK with Status SUCCESS fetches instruments again.
        // RESULT_OK with any other or a missing Status hides the link button as
        // CONSENT_LIMIT_BREACHED. Any other result code runs PpeTaskLambda(3).
        if (result.resultCode == Activity.RESULT_OK) {
            if (data?.extras?.getString("Status") == "SUCCESS") {
                val callbackParams = mutableMapOf("merchantCallbackName" to "ON_CONSENT_GIVEN")
                try {
                    val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                    val event = analyticsTracker.createEvent("SDK_MERCHANT_CALLBACK_SENT")
                    for ((key, value) in callbackParams) {
                        event.put(value, key)
                    }
                    analyticsTracker.saveEvent(event)
                } catch (e: Exception) {
                    // analytics failures are ignored
                }
                // PpeTaskLambda(2) is launched in the lifecycle scope. getUserInstruments then
                // repeats every pre-check with the token stored on the earlier call.
                lifecycleCoroutineScope?.launchWhenStarted {
                    PpeTaskLambda(2).run()
                }
                getUserInstruments(userToken)
            } else {
                sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            lifecycleCoroutineScope?.launchWhenStarted {
                PpeTaskLambda(3).run()
            }
        }
    }

    /**
     * Fetches the user's instruments from the backend, giving up after the configured timeout.
     */
    internal suspend fun startGetInstrumentsApiCall(mappingId: String): ApiResponse? {
        // The timeout is in milliseconds and defaults to 3000. A slower call yields null instead
        // of throwing, so callers get a null ApiResponse on timeout.
        return withTimeoutOrNull(
            objectFactory.get(ConfigRepository::class.java).store.getPreferences()
                .getInt("payment_options_api_timeout", 3000).toLong()
        ) {
            objectFactory.get(InstrumentsApi::class.java).getInstruments(mappingId)
        }
    }

    /**
     * Handles the response of the instruments api based on its type:
     * asks for consent, delivers saved instruments or reports an invalid response.
     */
    internal suspend fun handleApiResponse(
        response: GetInstrumentsResponseNetwork,
        apiResponse: ApiResponse
    ): String {
        // A missing type becomes an empty string and falls into the else branch.
        val type = response.get<String?>("type") ?: ""
        when (type) {
            "CONSENT_INTENT" -> {
                Logger.log("PhonePeUserAccount", "consent not granted type", null)
                // Stored even when invalid, so a later linkPhonePe also rejects it and hides the
                // link button with INVALID_CONSENT_URL.
                consentUrl = response.get<String?>("intentUrl") ?: ""
                if (isInvalidConsentUrl(consentUrl)) {
                    Logger.log("PhonePeUserAccount", "invalid consent url", null)
                    // An unusable consent URL is reported as INVALID_API_RESPONSE, with the raw
                    // response body as additionalInfo.
                    sendInstrumentsReadyCallback(
                        InstrumentsResultCode.INVALID_API_RESPONSE,
                        additionalInfo = apiResponse.body
                    )
                } else {
                    Logger.log(
                        "PhonePeUserAccount",
                        "all good in getUserInstruments(consent not given), giving callback to show link button",
                        null
                    )
                    val callbackParams = mutableMapOf("merchantCallbackName" to "SHOW_LINK_BUTTON")
                    try {
                        val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                        val event = analyticsTracker.createEvent("SDK_MERCHANT_CALLBACK_SENT")
                        for ((key, value) in callbackParams) {
                            event.put(value, key)
                        }
                        analyticsTracker.saveEvent(event)
                    } catch (e: Exception) {
                        // analytics failures are ignored
                    }
                    // PpeTaskLambda(4) runs only for a valid consent URL.
                    lifecycleCoroutineScope?.launchWhenStarted {
                        PpeTaskLambda(4).run()
                    }
                }
            }

            "SAVED_INSTRUMENTS" -> {
                handleSavedInstruments(response)
            }

            else -> {
                Logger.log("PhonePeUserAccount", "unexpected type in response", null)
                // additionalInfo joins status code and body; for example, 200 with body {} gives
                // "200, {}".
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${apiResponse.statusCode}, ${apiResponse.body}"
                )
                // FAILED is returned only for an unrecognised type. Both known types reach SUCCESS
                // below, even when their own callback reports INVALID_API_RESPONSE.
                return "FAILED"
            }
        }
        return "SUCCESS"
    }

    /**
     * Receiver of the [GetInstrumentsResponseNetwork] instance holding the user's saved instruments.
     * Checks through the PhonePe app whether UPI Lite and one click payment are possible,
     * then sends the instruments with [InstrumentsResultCode.SUCCESS].
     */
    private suspend fun handleSavedInstruments(response: GetInstrumentsResponseNetwork) {
        Logger.log("PhonePeUserAccount", "saved instr type", null)
        // Uses the list already on the response when present; otherwise instrumentList is parsed
        // once and cached back on the response.
        var instrumentModels: List<InstrumentNetwork>? = response.instruments
        if (instrumentModels == null) {
            val parsedInstruments = ArrayList<InstrumentNetwork>()
            // An empty array becomes null through takeIf, which leaves parsedInstruments empty, so
            // SUCCESS is later sent with an empty list.
            val instrumentArray: JSONArray? =
                (response.get<Any?>("instrumentList") as JSONArray?)?.takeIf { it.length() > 0 }
            if (instrumentArray != null) {
                for (i in 0 until instrumentArray.length()) {
                    // If an element cannot be read, it yields null and is skipped instead of
                    // ending the loop.
                    val instrumentJson = (try {
                        instrumentArray.get(i)
                    } catch (e: JSONException) {
                        null
                    }) as JSONObject?
                    if (instrumentJson != null) {
                        parsedInstruments.add(
                            JsonModel.fromJson(
                                instrumentJson.toString(),
                                response.objectFactory,
                                InstrumentNetwork::class.java
                            )
                        )
                    }
                }
            }
            // Written back so that a later pass over the same response skips the JSON parsing.
            response.instruments = parsedInstruments
            instrumentModels = parsedInstruments
        }

        val instruments: List<Instrument> =
            instrumentModels.map { model ->
                val type: String = model.get("type")
                val title: String = model.get("title")
                val subTitle: String? = model.get("subTitle")
                val logoUrl: String = model.get("logoUrl")
                // A missing available flag counts as false.
                val available: Boolean = model.get<Boolean?>("available") ?: false
                // priority may arrive as any Number; toInt truncates it, so 2.9 becomes 2.
                val priority: Number = model.get("priority")
                val networkLogoUrl: String? = model.get("networkLogoUrl")
                val bankCode: String? = model.get("bankCode")
                val id: String? = model.get("id")
                val metaInfo: Any? = model.get("metaInfo")
                val subType: String? = model.get("subType")
                Instrument(
                    type,
                    title,
                    subTitle,
                    logoUrl,
                    available,
                    priority.toInt(),
                    networkLogoUrl,
                    bankCode,
                    id,
                    metaInfo,
                    subType
                )
            }.toMutableList()

        // The PhonePe app is asked about UPI Lite only outside simulator mode, with a positive
        // amountToCheckForUpiLite and a subEntityId that is not blank (whitespace-only also
        // fails). Otherwise the flag stays false.
        var isUpiLitePossible = false
        if (!SdkRegistry.isSimulatorEnabled(objectFactory)) {
            val upiLiteAmount = response.getPaymentParams().get<Int?>("amountToCheckForUpiLite") ?: 0
            val subEntityId = response.getPaymentParams().get<String?>("subEntityId")
            if (upiLiteAmount > 0 && subEntityId != null && !subEntityId.isBlank()) {
                isUpiLitePossible = isOneClickPaymentPossible(
                    response.getPaymentParams().get<String?>("subEntityId") ?: "",
                    (response.getPaymentParams().get<Int?>("amountToCheckForUpiLite") ?: 0).toLong()
                )
            }
        }

        // one click payment needs its own check only when UPI Lite is not possible
        var isOcpPossible = isUpiLitePossible
        // When UPI Lite passed, isOcpPossible is already true. Otherwise, for example with
        // amountToCheck 500 and a non-blank subEntityId, the app is asked with 500; with
        // amountToCheck 0 the flag stays false.
        if (!isUpiLitePossible && !SdkRegistry.isSimulatorEnabled(objectFactory)) {
            val ocpAmount = response.getPaymentParams().get<Int?>("amountToCheck") ?: 0
            val subEntityId = response.getPaymentParams().get<String?>("subEntityId")
            if (ocpAmount > 0 && subEntityId != null && !subEntityId.isBlank()) {
                isOcpPossible = isOneClickPaymentPossible(
                    response.getPaymentParams().get<String?>("subEntityId") ?: "",
                    (response.getPaymentParams().get<Int?>("amountToCheck") ?: 0).toLong()
                )
            }
        }

        Logger.log(
            "PhonePeUserAccount",
            "isOcpPayPossible = $isOcpPossible, isUpiLitePossible $isUpiLitePossible",
            null
        )

        var updatedInstruments: List<Instrument> = instruments
        // Only ONE_CLICK_PAY and UPI_LITE entries change, and only toward available; an
        // availability the backend reported as true is never turned off here.
        if (isOcpPossible || isUpiLitePossible) {
            updatedInstruments = instruments.map { instrument ->
                if (instrument.type == "ONE_CLICK_PAY" && isOcpPossible) {
                    Logger.log("PhonePeUserAccount", "update OCP instrument", null)
                    instrument.updateAvailability(true)
                } else if (instrument.type == "UPI_LITE" && isUpiLitePossible) {
                    Logger.log("PhonePeUserAccount", "update UpiLite instrument", null)
                    instrument.updateAvailability(true)
                } else {
                    instrument
                }
            }
        }
        sendInstrumentsReadyCallback(
            InstrumentsResultCode.SUCCESS,
            instruments = updatedInstruments,
            isAppCommRequiredForOcp = true,
        )
        // Launched after the instruments callback, in the same lifecycle scope.
        sendHideLinkButtonCallback(hideReason = LinkButtonHideReason.CONSENT_GRANTED)
    }

    /**
     * Function called to set an instance of [ActivityResultCaller] so that the result of intent that launches
     * PhonePe to collect User Consent and fetch saved instruments can be handled
     * @param[activityResultCaller] instance of [ActivityResultCaller]
     */
    @JvmStatic
    @MerchantAPI
    fun setActivityResultCaller(activityResultCaller: ActivityResultCaller) {
        Logger.log(
            "PhonePeUserAccount",
            "setActivityResultCaller called",
            null
        )
        val apiCalledParams = mutableMapOf("sdkApiName" to "SET_ACTIVITY_RESULT_CALLER")
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // registerForActivityResult is allowed only before the caller's lifecycle reaches STARTED,
        // so this must be called early, such as during creation of the activity or fragment.
        registerActivityResultCaller(activityResultCaller)
    }

    /**
     * Function called to set the [LifecycleCoroutineScope] instance which is used to launch coroutines
     * for sending callbacks via [PhonePeUserAccountProvider]
     * @param[lifecycleCoroutineScope] instance of [LifecycleCoroutineScope]
     */
    @JvmStatic
    @MerchantAPI
    fun setLifecycleCoroutineScope(lifecycleCoroutineScope: LifecycleCoroutineScope) {
        Logger.log(
            "PhonePeUserAccount",
            "setLifecycleCoroutineScope called",
            null
        )
        val apiCalledParams = mutableMapOf("sdkApiName" to "SET_LIFECYCLE_COROUTINE_SCOPE")
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }

        // Replaces any earlier scope; coroutines already launched in the old scope are not moved
        // or cancelled.
        this.lifecycleCoroutineScope = lifecycleCoroutineScope
    }

    /**
     * Function used by the app to set a provider which implements the callback from the SDK to the app
     * [phonePeUserAccountProvider] is used by the SDK to return instruments and other information
     */
    @JvmStatic
    @MerchantAPI
    fun setPhonePeUserAccountProvider(phonePeUserAccountProvider: PhonePeUserAccountProvider) {
        Logger.log(
            "PhonePeUserAccount",
            "setPhonePeUserAccountProvider called",
            null
        )
        val apiCalledParams = mutableMapOf("sdkApiName" to "SET_PHONEPE_USER_ACCOUNT_PROVIDER")
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }

        // Replaces any earlier provider; getUserInstruments and linkPhonePe check only that it is
        // non-null.
        this.phonePeUserAccountProvider = phonePeUserAccountProvider
    }

    /*
          Detach out the [activityResultLauncher] and set it to null safely
     */
    @JvmStatic
    @MerchantAPI
    fun unsetActivityResultCaller() {
        Logger.log(
            "PhonePeUserAccount",
            "unsetActivityResultCaller called",
            null
        )
        // After this, linkPhonePe stops at its initialization check until setActivityResultCaller
        // runs again.
        activityResultLauncher?.unregister()
        activityResultLauncher = null
    }

    /*
          Detach out the [lifecycleCoroutineScope] and set it to null safely
    */
    @JvmStatic
    @MerchantAPI
    fun unsetLifecycleCoroutineScope() {
        Logger.log(
            "PhonePeUserAccount",
            "unsetLifecycleCoroutineScope called",
            null
        )
        // Later callbacks are skipped while this is null; coroutines already launched in the old
        // scope are not cancelled here.
        lifecycleCoroutineScope = null
    }

    /*
           detach out the [phonePeUserAccountProvider] and set it to null safely
    */
    @JvmStatic
    @MerchantAPI
    fun unsetPhonePeUserAccountProvider() {
        Logger.log(
            "PhonePeUserAccount",
            "unsetPhonePeUserAccountProvider called",
            null
        )
        // While this is null, getUserInstruments and linkPhonePe stop at their initialization
        // check.
        phonePeUserAccountProvider = null
    }

    /**
     * Every result of an intent launched through this launcher is routed to handleActivityResult.
     */
    private fun registerActivityResultCaller(caller: ActivityResultCaller) {
        activityResultLauncher =
            caller.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                handleActivityResult(it)
            }
    }

    /**
     * Records which entry point failed and which of the three dependencies were null, such as
     * isActivityResultLauncherInitialized "false". Nothing reaches the merchant, because the
     * provider or scope may be missing.
     */
    private fun reportNotInitialized(paymentGatewayVersion: PaymentGatewayVersion) {
        val additionalParams = mapOf(
            "phonePeUserAccountFailureEntryPoint" to paymentGatewayVersion.name,
            "isLifecycleCoroutineScopeInitialized" to (lifecycleCoroutineScope != null).toString(),
            "isPhonePeUserAccountProviderInitialized" to (phonePeUserAccountProvider != null).toString(),
            "isActivityResultLauncherInitialized" to (activityResultLauncher != null).toString()
        )
        val errorParams = mutableMapOf("error" to "phonePeUserAccountNotInitialized")
        if (additionalParams.isNotEmpty()) {
            errorParams.putAll(additionalParams)
        }
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_ERROR")
            for ((key, value) in errorParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
    }

    /**
     * Asks the PhonePe app whether a payment of [upiLiteProvideAmount] for [subEntityId] is possible;
     * the app answers with a bit mask in which bit 4 marks the check as passed.
     */
    private suspend fun isOneClickPaymentPossible(
        subEntityId: String,
        upiLiteProvideAmount: Long
    ): Boolean {
        val checkMethod = OneClickPaymentCheckAppCommMethod(
            objectFactory,
            subEntityId,
            upiLiteProvideAmount
        )
        // Turns the callback-based SdkRegistry.execute into a suspend call; the coroutine waits
        // here until the app answers.
        val appResponse = suspendCoroutine<String?> { continuation ->
            SdkRegistry.execute(objectFactory, checkMethod) { response ->
                continuation.resume(response)
            }
        }
        return try {
            // A null answer becomes an empty string, which JSONObject rejects, so the catch
            // returns false.
            val json = JSONObject(appResponse.orEmpty())
            // Tests the bit with value 4. A response of "6" gives 6 and 4 = 4, so true; "3" gives
            // 0, so false. A missing key uses "0", and a non-numeric value throws and ends in the
            // catch.
            val results = json.optString("response", "0").toInt() and 4
            results == 4
        } catch (e: Exception) {
            Logger.log(
                "OneClickPaymentCheckAppCommMethod",
                "not able to read app response",
                e
            )
            false
        }
    }

    internal fun sendInstrumentsReadyCallback(
        code: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        isAppCommRequiredForOcp: Boolean? = null,
    ) {
        Logger.log(
            "PhonePeUserAccount",
            "sending instruments ready callback with code = " + code + "," +
                    " instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo",
            null
        )
        // If several instruments share a type, the last one decides the ONE_CLICK_PAY or UPI_LITE
        // flag. For example, three instruments with two available give enabledInstrumentsSizeStr
        // "2"; null instruments give "0" for both sizes.
        var numberOfEnabledInstruments = 0
        var isUpiLiteEnabledInApp = false
        var isOneClickEnabledInApp = false
        instruments?.forEach {
            if (it.isAvailable) {
                numberOfEnabledInstruments++
            }
            if (it.type == "ONE_CLICK_PAY") {
                isOneClickEnabledInApp = it.isAvailable
            }
            if (it.type == "UPI_LITE") {
                isUpiLiteEnabledInApp = it.isAvailable
            }
        }
        val params = mapOf(
            "resultCodeStr" to code.name,
            "instrumentsSizeStr" to (instruments?.size
                ?: 0).toString(),
            "enabledInstrumentsSizeStr" to numberOfEnabledInstruments.toString(),
            "additionalInfo" to (additionalInfo ?: ""),
            "ocpEnabledStr" to isOneClickEnabledInApp.toString(),
            "upiLiteEnabledStr" to isUpiLiteEnabledInApp.toString(),
            "appCommRequiredForOCP" to
                    (isAppCommRequiredForOcp ?: false).toString()
        )
        val callbackParams = mutableMapOf("merchantCallbackName" to "ON_INSTRUMENTS_READY")
        if (params.isNotEmpty()) {
            callbackParams.putAll(params)
        }
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_MERCHANT_CALLBACK_SENT")
            for ((key, value) in callbackParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // isAppCommRequiredForOcp feeds only the analytics event; the merchant callback gets just
        // code, instruments and additionalInfo.
        lifecycleCoroutineScope?.launchWhenStarted {
            InstrumentsResultLambda(code, instruments, additionalInfo).run()
        }
    }

    private fun sendHideLinkButtonCallback(hideReason: LinkButtonHideReason) {
        Logger.log(
            "PhonePeUserAccount",
            "sending hide link button callback with hide reason = " + hideReason.name,
            null
        )
        val additionalParams = mapOf(
            "hideReason" to hideReason.name
        )
        val callbackParams = mutableMapOf("merchantCallbackName" to "HIDE_LINK_BUTTON")
        if (additionalParams.isNotEmpty()) {
            callbackParams.putAll(additionalParams)
        }
        try {
            val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = analyticsTracker.createEvent("SDK_MERCHANT_CALLBACK_SENT")
            for ((key, value) in callbackParams) {
                event.put(value, key)
            }
            analyticsTracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }

        // As with the instruments callback, nothing is sent when no lifecycle scope is set.
        lifecycleCoroutineScope?.launchWhenStarted {
            LinkButtonHideLambda(hideReason).run()
        }
    }

    private infix fun isInvalidConsentUrl(consentUrl: String): Boolean {
        return when (consentUrl.isEmpty()) {
            true -> true
            false -> {
                // objectFactory is read only for non-empty URLs, because an empty URL returns true
                // above.
                if (!SdkRegistry.isSimulatorEnabled(objectFactory))
                    !consentUrl.startsWith("ppe://linkinstruments")
                else
                    !consentUrl.startsWith("ppesim://linkinstruments")
            }
        }
    }
}
