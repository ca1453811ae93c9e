/*
 * Holds the SDK's static entry points for merchants: setup, checks for installed payment apps, UPI
 * registration and user validation queries, card validation, and the start of transactions. init
 * builds a fresh ObjectFactory, makes it SdkRegistry.activeObjectFactory and stores the merchant
 * id, environment and app id in it, while most other methods read and write shared state through
 * SdkRegistry.getObjectFactory(). Each transaction start stores the token in that factory, syncs
 * events in the background, records the transaction through IntentUtils.prepareIntent or
 * TransactionIntentBuilder, then launches B2bPgActivity with the factory and payload as extras.
 * The query methods save a best-effort analytics event first, then answer through a return value
 * or a callback, and a failed event never stops the answer.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import utils.TransactionIntentBuilder
import androidx.lifecycle.LifecycleCoroutineScope
import cardvalidation.CardValidationListener
import cardvalidation.CardValidationTask
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import constants.PackageInfoProvider
import constants.PaymentGatewayVersion
import analytics.events.AnalyticsTracker
import core.ObjectFactory
import core.SdkRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResultLauncher
import logging.Logger
import loggingconfig.LoggerConfig
import model.TransactionPayload
import org.json.JSONException
import model.ConfigRepository
import tasks.InitTask
import tasks.SaveHashAction
import tasks.SdkTask
import utils.IntentUtils
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object PhonePeKt {

    /**
     * Fixed package names for the two non-primary install checks, whereas the main app's package
     * is resolved on each call by IntentUtils.getPhonePePackageName from the current factory.
     */
    private const val GPAY_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user"
    private const val PAYTM_PACKAGE_NAME = "net.one97.paytm"

    // Payment flow codes reported when a transaction starts
    private object PaymentFlow {
        /**
         * The flow code is passed as the last argument of IntentUtils.prepareIntent by the
         * object-model startTransaction overloads. For example, a UPI intent mode gives 3 and a
         * checkout page (PayPagePaymentMode) falls through to 0.
         */
        const val UNKNOWN = 0
        const val L2_INTENT = 1
        const val NTS = 2
        const val UPI_INTENT = 3
        const val L1_INTENT = 4
    }

    @MerchantAPI
    @JvmStatic
    fun getUpiApps(): List<UPIApplicationInfo> {
        val eventData = mutableMapOf("sdkApiName" to "GET_UPI_APPS")
        // The SDK_API_CALLED event is best-effort: any exception while building or saving it is
        // swallowed, so the list below is still returned when analytics fails.
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("SDK_API_CALLED")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }

        return SdkRegistry.getUpiApps(SdkRegistry.getObjectFactory())
    }

    @MerchantAPI
    @JvmStatic
    fun getPhonePeAppVersionCode(): Long {
        // The package name comes from the current factory, so the version code read is for
        // whichever package IntentUtils resolves for that factory's state.
        val appPackageName = IntentUtils.getPhonePePackageName(SdkRegistry.getObjectFactory())
        return IntentUtils.getAppVersionCode(SdkRegistry.getObjectFactory(), appPackageName)
    }

    @MerchantAPI
    @JvmStatic
    fun isPhonePeAppInstalled(strictCheck: Boolean): Boolean {
        val objectFactory: ObjectFactory = SdkRegistry.getObjectFactory()
        val installed = IntentUtils.isAppInstalled(
            ObjectFactory.appContext,
            IntentUtils.getPhonePePackageName(objectFactory)
        )

        // Strict mode also requires SdkRegistry.isAppAvailable. Because && short-circuits, that
        // check runs only when the package is installed: not installed gives false, installed but
        // unavailable gives false, and both give true.
        if (strictCheck) {
            return installed && SdkRegistry.isAppAvailable(
                SdkRegistry.getObjectFactory(),
                IntentUtils.getPhonePePackageName(SdkRegistry.getObjectFactory())
            )

        }
        return installed
    }

    @MerchantAPI
    @JvmStatic
    fun isGooglePayAppInstalled(strictCheck: Boolean): Boolean {
        // Strict mode needs both the install check and SdkRegistry.isAppAvailable for the fixed
        // package; failing either one returns false.
        if (strictCheck) {
            val objectFactory: ObjectFactory = SdkRegistry.getObjectFactory()
            // the provider is resolved before each check
            objectFactory.get(PackageInfoProvider::class.java)
            if (IntentUtils.isAppInstalled(ObjectFactory.appContext, GPAY_PACKAGE_NAME)) {
                val registryFactory = SdkRegistry.getObjectFactory()
                SdkRegistry.getObjectFactory().get(PackageInfoProvider::class.java)
                if (SdkRegistry.isAppAvailable(registryFactory, GPAY_PACKAGE_NAME)) {
                    return true
                }
            }
            return false
        }

        // The non-strict path answers from the install check alone, with no availability check.
        val objectFactory: ObjectFactory = SdkRegistry.getObjectFactory()
        objectFactory.get(PackageInfoProvider::class.java)
        return IntentUtils.isAppInstalled(ObjectFactory.appContext, GPAY_PACKAGE_NAME)
    }

    @MerchantAPI
    @JvmStatic
    fun isPayTMAppInstalled(strictCheck: Boolean): Boolean {
        // Same two-stage pattern as the check above, applied to the fixed PAYTM_PACKAGE_NAME
        // package.
        if (strictCheck) {
            val objectFactory: ObjectFactory = SdkRegistry.getObjectFactory()
            // the provider is resolved before each check
            objectFactory.get(PackageInfoProvider::class.java)
            if (IntentUtils.isAppInstalled(ObjectFactory.appContext, PAYTM_PACKAGE_NAME)) {
                val registryFactory = SdkRegistry.getObjectFactory()
                SdkRegistry.getObjectFactory().get(PackageInfoProvider::class.java)
                if (SdkRegistry.isAppAvailable(registryFactory, PAYTM_PACKAGE_NAME)) {
                    return true
                }
            }
            return false
        }

        val objectFactory: ObjectFactory = SdkRegistry.getObjectFactory()
        objectFactory.get(PackageInfoProvider::class.java)
        return IntentUtils.isAppInstalled(ObjectFactory.appContext, PAYTM_PACKAGE_NAME)
    }

    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context, merchantId: String, flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false, appId: String? = null
    ): Boolean {
        try {
            // The logger config is set before the first log call, so enableLogging already governs
            // the init messages.
            Logger.config = LoggerConfig(enableLogging)
            Logger.log(
                "InitHandler",
                "initializing SDK with mid = $merchantId, env = $phonePeEnvironment",
                null
            )
            // The new factory becomes the active one before any value is stored, and the instance
            // cache is emptied right after, so the steps below run against this factory alone.
            val objectFactory = ObjectFactory(context)
            SdkRegistry.activeObjectFactory = objectFactory
            ObjectFactory.instanceCache.instances.clear()
            // Flow id, merchant id, environment and app id are stored under fixed keys before the
            // config sync and InitTask start, since those background steps run after these writes.
            // A null appId is stored as given.
            SdkRegistry.setFlowId(objectFactory, flowId)
            objectFactory.put(merchantId, "com.valdano.android.sdk.MerchantId")
            objectFactory.put(phonePeEnvironment, "merchantSdkEnv")
            objectFactory.put(appId, "com.valdano.android.sdk.AppId")
            // The flow id is read back from the factory under the key "flowId" only to log it; a
            // null value is logged as an empty string.
            val storedFlowId = objectFactory.lookup("flowId") as String?
            Logger.log("InitHandler", "SDK initialized, flow id = " + (storedFlowId ?: ""), null)
            TransactionIntentBuilder.initialize()
            // The config sync runs fire-and-forget in a new IO scope that belongs to no lifecycle,
            // so init does not wait for it and never sees its failures.
            CoroutineScope(Dispatchers.IO).launch {
                SdkConfigSync().syncConfig()
            }
            // InitTask is run with an empty callback, so init does not act on its result.
            SdkRegistry.execute(objectFactory, InitTask) { }
            // Events are synced only when an app id was given; both null and "" skip the sync and
            // log instead.
            if (!appId.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    SyncEventsImpl().syncEvents()
                }
            } else {
                Logger.log("InitHandler", "not syncing events in init", null)
            }
            // True means every step was started, not that the background sync or InitTask
            // succeeded. Only PhonePeInitException turns into false, and any other exception
            // reaches the caller.
            return true
        } catch (e: PhonePeInitException) {
            return false
        }
    }

    @MerchantAPI
    @JvmStatic
    fun isUPIAccountRegistered(callback: ShowPhonePeCallback) {
        val eventData = mutableMapOf("sdkApiName" to "IS_UPI_ACCOUNT_REGISTERED")
        // The analytics event is best-effort and its failures are swallowed, so the registration
        // answer is always delivered.
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("SDK_API_CALLED")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        when {
            // Branches are tried in order. A registered account answers true at once without
            // checking the app; otherwise the answer depends on the app being installed.
            SdkRegistry.isRegistered(SdkRegistry.getObjectFactory()) -> reportShowResult(
                show = true,
                callback = callback,
                isRegistered = true
            )
            IntentUtils.isAppInstalled(
                ObjectFactory.appContext,
                IntentUtils.getPhonePePackageName(SdkRegistry.getObjectFactory())
            ) -> {
                // Availability is captured once here and reused as isRegistered in the reports
                // below, so the final answer is the show decision AND this value.
                val present = SdkRegistry.isAppAvailable(
                    SdkRegistry.getObjectFactory(),
                    IntentUtils.getPhonePePackageName(SdkRegistry.getObjectFactory())
                )
                // The preference defaults to true when it is missing, so the remote show decision
                // is consulted unless the config has explicitly turned it off.
                if (SdkRegistry.getObjectFactory().get(ConfigRepository::class.java)
                        .store.getPreferences().getBoolean("sdk_config_is_should_show_enabled", true)
                ) {
                    // The wrapper guards the report. If reporting throws, including when the
                    // merchant callback itself throws, an SDK_ERROR event is saved and a second
                    // report of false follows.
                    val showCallback = ShowPhonePeCallback { show ->
                        try {
                            reportShowResult(show = show, callback = callback, isRegistered = present)
                        } catch (ex: Exception) {
                            val errorData = mutableMapOf("error" to (ex.message ?: ""))
                            try {
                                val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                                val event = tracker.createEvent("SDK_ERROR")
                                for ((key, value) in errorData) {
                                    event.put(value, key)
                                }
                                tracker.saveEvent(event)
                            } catch (e: Exception) {
                                // analytics failures are ignored
                            }
                            reportShowResult(show = false, callback = callback, isRegistered = false)
                        }
                    }
                    // The install state is checked again just before the task runs; if the app is
                    // gone by then, the answer is false after an APP_NOT_INSTALLED event.
                    if (IntentUtils.isAppInstalled(
                            ObjectFactory.appContext,
                            IntentUtils.getPhonePePackageName(SdkRegistry.getObjectFactory())
                        )
                    ) {
                        // SdkTask is built with argument 1, and its Boolean result becomes the
                        // show flag. For example, a result of true with present=false still gives
                        // the callback false.
                        SdkRegistry.execute(
                            SdkRegistry.getObjectFactory(),
                            SdkTask(SdkRegistry.getObjectFactory(), 1)
                        ) { shouldShow: Boolean -> showCallback.onResponse(shouldShow) }
                    } else {
                        try {
                            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                            tracker.saveEvent(tracker.createEvent("APP_NOT_INSTALLED"))
                        } catch (e: Exception) {
                            // analytics failures are ignored
                        }
                        showCallback.onResponse(false)
                    }
                } else {
                    // With the show preference off, show is forced to true, so the callback
                    // receives just the availability value.
                    reportShowResult(
                        show = true, callback = callback, isRegistered = present
                    )
                }
            }
            else -> {
                // The app is not installed, so an APP_NOT_INSTALLED event is saved and the
                // callback gets false without any remote check.
                try {
                    val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                    tracker.saveEvent(tracker.createEvent("APP_NOT_INSTALLED"))
                } catch (e: Exception) {
                    // analytics failures are ignored
                }
                reportShowResult(show = false, callback = callback, isRegistered = false)
            }
        }


    }

    @MerchantAPI
    @JvmStatic
    fun setHeaders(headerMap: Map<String, String>) {
        // Headers are stored only for non-RELEASE environments; in RELEASE the call does nothing
        // and the map is dropped.
        if (SdkRegistry.getEnvironment(SdkRegistry.getObjectFactory()) != PhonePeEnvironment.RELEASE) {
            SdkRegistry.getObjectFactory().put(headerMap, "FEATURE_ENV_NETWORK_HEADERS")
        }
    }

    @MerchantAPI
    @JvmStatic
    @Throws(JSONException::class)
    fun startTransaction(
        context: Context,
        request: TransactionRequest,
        activityResultLauncher: ActivityResultLauncher<Intent>,
        showLoaderFlag: Boolean = true
    ) {
        Logger.log("PhonePeKt", "starting transaction with request = $request", null)
        val dataFactory = SdkRegistry.getObjectFactory()
        // The token is stored under KEY_PRIMER_TOKEN before anything else, so later steps can read
        // it from the factory.
        SdkRegistry.getObjectFactory().put(request.token, "KEY_PRIMER_TOKEN")
        // The event sync is fire-and-forget and is not awaited before the activity launches.
        CoroutineScope(Dispatchers.IO).launch {
            SyncEventsImpl().syncEvents()
        }
        // For PpeIntentPaymentMode, org.json optBoolean and optString return false and "" for
        // missing keys. So {"oneClickPay":true} gives 4, {"instrumentConstraints":"x"} gives 1, {}
        // gives 2, and a null representation gives 0.
        val flow = when (request.paymentMode) {
            is UpiIntentPaymentMode -> PaymentFlow.UPI_INTENT
            is PpeIntentPaymentMode -> with(request.paymentMode.jsonRepresentation) {
                return@with if (this == null) PaymentFlow.UNKNOWN
                else if (this.optBoolean("oneClickPay")) PaymentFlow.L1_INTENT
                else {
                    val instrumentConstraints = this.optString("instrumentConstraints")
                    if (instrumentConstraints.isNullOrEmpty()) PaymentFlow.NTS
                    else PaymentFlow.L2_INTENT
                }
            }
            else -> PaymentFlow.UNKNOWN
        }

        // The target app argument is the UPI mode's targetApp, the resolved main package for a Ppe
        // intent, or null for any other mode such as the checkout page.
        IntentUtils.prepareIntent(
            dataFactory, request.orderId,
            if (request.paymentMode is UpiIntentPaymentMode)
                request.paymentMode.targetApp
            else if (request.paymentMode is PpeIntentPaymentMode) IntentUtils.getPhonePePackageName(dataFactory) else null,
            request.paymentMode.type.name, request.toString(),
            PaymentGatewayVersion.PG_PAY_V2,
            flow
        )
        Logger.log("B2bPgV2Impl", "preparing intent", null)
        // Kotlin's toString on a null jsonRepresentation yields the text "null", so the payload's
        // second field is never null.
        val transactionPayload = TransactionPayload(
            request.token,
            request.paymentMode.jsonRepresentation.toString(),
            request.paymentMode.type.name
        )
        // The same target-app rule as the prepareIntent call is applied again; B2bPgActivity
        // receives it under "openIntentWithApp".
        val appInfo = if (request.paymentMode is UpiIntentPaymentMode)
            request.paymentMode.targetApp
        else if (request.paymentMode is PpeIntentPaymentMode) IntentUtils.getPhonePePackageName(
            dataFactory
        ) else null
        val bundle = Bundle().apply {
            // The factory itself travels as a Parcelable extra, so B2bPgActivity gets this
            // factory's state through the intent.
            putParcelable("data_factory", dataFactory)
            putSerializable("request", transactionPayload)
            putString("openIntentWithApp", appInfo)
            putBoolean("show_loader_on_launch", showLoaderFlag)
        }
        val intent = Intent(context, B2bPgActivity::class.java)
        intent.also {
            it.putExtras(bundle)
            // SINGLE_TOP with CLEAR_TOP reuses a B2bPgActivity that is already on top (delivered
            // through onNewIntent) and clears any activities above an existing one in the task.
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        Logger.log("PhonePeKt", "starting activity with activityResultLauncher", null)
        // The result comes back through the merchant's launcher callback, not through this method.
        activityResultLauncher.launch(intent)
    }

    @MerchantAPI
    @JvmStatic
    fun startTransaction(
        context: Context,
        request: com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest,
        activityResultLauncher: ActivityResultLauncher<Intent>,
        showLoaderFlag: Boolean = true
    ) {
        Logger.log(
            "PhonePeKt",
            "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}",
            null
        )
        val dataFactory = SdkRegistry.getObjectFactory()
        // The token is stored and the event sync is started in the same order as in the
        // object-model overload.
        SdkRegistry.getObjectFactory().put(request.token, "KEY_PRIMER_TOKEN")
        CoroutineScope(Dispatchers.IO).launch {
            SyncEventsImpl().syncEvents()
        }
        // prepareTransaction has to run before getIntent. This overload computes no flow code, and
        // both steps are left to TransactionIntentBuilder.
        TransactionIntentBuilder.prepareTransaction(dataFactory, request)

        val intent = TransactionIntentBuilder.getIntent(
            context, dataFactory, request, showLoaderFlag
        )
        Logger.log("PhonePeKt", "starting activity with activityResultLauncher", null)
        activityResultLauncher.launch(intent)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(JSONException::class)
    fun startCheckoutPage(
        context: Context,
        token: String,
        orderId: String,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        val request =
            TransactionRequest(orderId = orderId, token = token, paymentMode = PayPagePaymentMode)
        startTransaction(context, request, activityResultLauncher)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(JSONException::class)
    fun startCheckoutPage(activity: Activity, token: String, orderId: String, requestCode: Int) {
        val request =
            TransactionRequest(orderId = orderId, token = token, paymentMode = PayPagePaymentMode)
        // This overload delegates to the requestCode variant, so the result reaches the activity's
        // onActivityResult.
        startTransaction(activity, request, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(JSONException::class)
    fun startTransaction(activity: Activity, request: TransactionRequest, requestCode: Int) {
        Logger.log("PhonePeKt", "starting transaction with request = $request", null)
        val dataFactory = SdkRegistry.getObjectFactory()
        SdkRegistry.getObjectFactory().put(request.token, "KEY_PRIMER_TOKEN")
        CoroutineScope(Dispatchers.IO).launch {
            SyncEventsImpl().syncEvents()
        }

        // The flow is selected exactly as in the launcher overload: oneClickPay gives 4, non-empty
        // instrumentConstraints gives 1, neither gives 2, and null JSON or a non-Ppe mode gives 0.
        val flow = when (request.paymentMode) {
            is UpiIntentPaymentMode -> PaymentFlow.UPI_INTENT
            is PpeIntentPaymentMode -> with(request.paymentMode.jsonRepresentation) {
                return@with if (this == null) PaymentFlow.UNKNOWN
                else if (this.optBoolean("oneClickPay")) PaymentFlow.L1_INTENT
                else {
                    val instrumentConstraints = this.optString("instrumentConstraints")
                    if (instrumentConstraints.isNullOrEmpty()) PaymentFlow.NTS
                    else PaymentFlow.L2_INTENT
                }
            }
            else -> PaymentFlow.UNKNOWN
        }

        IntentUtils.prepareIntent(
            dataFactory, request.orderId,
            if (request.paymentMode is UpiIntentPaymentMode)
                request.paymentMode.targetApp
            else if (request.paymentMode is PpeIntentPaymentMode) IntentUtils.getPhonePePackageName(dataFactory) else null,
            request.paymentMode.type.name, request.toString(),
            PaymentGatewayVersion.PG_PAY_V2, flow
        )
        Logger.log("B2bPgV2Impl", "preparing intent", null)
        val transactionPayload = TransactionPayload(
            request.token,
            request.paymentMode.jsonRepresentation.toString(),
            request.paymentMode.type.name
        )
        val appInfo = if (request.paymentMode is UpiIntentPaymentMode)
            request.paymentMode.targetApp
        else if (request.paymentMode is PpeIntentPaymentMode) IntentUtils.getPhonePePackageName(
            dataFactory
        ) else null
        val bundle = Bundle().apply {
            putParcelable("data_factory", dataFactory)
            putSerializable("request", transactionPayload)
            putString("openIntentWithApp", appInfo)
            // Unlike the launcher overload, this variant always shows the loader; the caller
            // cannot turn it off.
            putBoolean("show_loader_on_launch", true)
        }
        val intent = Intent(activity, B2bPgActivity::class.java)
        intent.also {
            it.putExtras(bundle)
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        Logger.log("PhonePeKt", "starting activity with $requestCode request code", null)
        // The result is delivered to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    fun startTransaction(
        activity: Activity,
        request: com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest,
        requestCode: Int
    ) {
        Logger.log(
            "PhonePeKt",
            "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}",
            null
        )
        val dataFactory = SdkRegistry.getObjectFactory()
        SdkRegistry.getObjectFactory().put(request.token, "KEY_PRIMER_TOKEN")
        CoroutineScope(Dispatchers.IO).launch {
            SyncEventsImpl().syncEvents()
        }
        // The steps are the same as in the launcher primitive overload, but the loader flag is
        // fixed at true and the activity is started for a result.
        TransactionIntentBuilder.prepareTransaction(dataFactory, request)
        val intent = TransactionIntentBuilder.getIntent(
            activity, dataFactory, request, true
        )
        Logger.log("PhonePeKt", "starting activity with $requestCode request code", null)
        activity.startActivityForResult(intent, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    fun getSDKVersion(): String {
        return "5.2.0"
    }

    @MerchantAPI
    @JvmStatic
    fun validateCardDetails(
        newCardPaymentMode: NewCardPaymentMode,
        listener: CardValidationListener,
        lifecycleScope: LifecycleCoroutineScope
    ) {
        Logger.log(
            "PhonePeKt",
            "Validating card details for new card payment mode: $newCardPaymentMode",
            null
        )
        val eventData = mutableMapOf("sdkApiName" to "VALIDATE_CARD_DETAILS")
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("SDK_API_CALLED")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // The external-validation flag is set in the factory before the task is launched, so the
        // task runs with it already true.
        SdkRegistry.getObjectFactory().put(true, "isExternalCardValidation")
        val dataFactory = SdkRegistry.getObjectFactory()
        // The task runs on IO inside the caller's LifecycleCoroutineScope, so it is cancelled when
        // that lifecycle is destroyed and the listener may then never be called.
        lifecycleScope.launch(Dispatchers.IO) {
            CardValidationTask(
                newCardPaymentMode,
                dataFactory,
                true,
                listener
            ).execute()
        }
    }

    @MerchantAPI
    @JvmStatic
    fun setAdditionalInfo(sdkType: SDKType) {
        // Currently a no-op.
    }

    @MerchantAPI
    @JvmStatic
    fun validateUser(phoneNumber: String, callback: UserValidityCallback) {
        // The event carries the number's SHA-256 hex, as SaveHashAction gets it, not the number.
        val params = mapOf("mobileNumber" to MessageDigest.getInstance("SHA-256")
            .digest(phoneNumber.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) })
        val eventData = mutableMapOf("sdkApiName" to "VALIDATE_USER")
        if (params.isNotEmpty()) {
            eventData.putAll(params)
        }
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("SDK_API_CALLED")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // An already registered account is reported valid at once, without hashing the number or
        // running SaveHashAction.
        val isRegisteredUpiAcc = SdkRegistry.isRegistered(SdkRegistry.getObjectFactory())
        if (isRegisteredUpiAcc) {
            sendValidateUserResult(
                UserValidityStatus.getValidityStatus(true),
                callback
            )
        } else {
            try {
                val digest: MessageDigest =
                    MessageDigest.getInstance("SHA-256")
                val hash: ByteArray =
                    digest.digest(phoneNumber.toByteArray(StandardCharsets.UTF_8))
                val hexString = StringBuilder()
                // Each byte is masked to 0–255 and padded to two hex digits, for example 10
                // becomes "0a" and -1 becomes "ff", so 32 digest bytes give 64 characters.
                for (i in hash.indices) {
                    val hex = Integer.toHexString(0xff and hash[i].toInt())
                    if (hex.length == 1) hexString.append('0')
                    hexString.append(hex)
                }
                val finalPhoneHash = hexString.toString()
                // SaveHashAction's String status is passed to the callback unchanged through
                // sendValidateUserResult.
                SdkRegistry.execute(
                    SdkRegistry.getObjectFactory(), SaveHashAction
                        (SdkRegistry.getObjectFactory(), finalPhoneHash)
                ) { status: String -> sendValidateUserResult(status, callback) }

            } catch (ex: Exception) {
                val errorData = mutableMapOf("error" to (ex.message ?: ""))
                try {
                    val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                    val event = tracker.createEvent("SDK_ERROR")
                    for ((key, value) in errorData) {
                        event.put(value, key)
                    }
                    tracker.saveEvent(event)
                } catch (e: Exception) {
                    // analytics failures are ignored
                }
                sendValidateUserResult(
                    UserValidityStatus.getValidityStatus(false),
                    callback
                )

            }

        }

    }

    private fun sendValidateUserResult(
        userStatus: String,
        callback: UserValidityCallback
    ) {
        // The result event is saved before the callback is invoked, so it is recorded even if the
        // merchant callback throws.
        val eventData = mapOf("result" to userStatus)
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("VALIDATE_USER_SDK_RESULT_SENT")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        callback.onResponse(userStatus)
    }

    private fun reportShowResult(show: Boolean, callback: ShowPhonePeCallback, isRegistered: Boolean) {

        // Both inputs are logged as "true"/"false" strings before they are combined.
        val eventData = mapOf(
            "show" to show.toString(),
            "isRegistered" to isRegistered.toString()
        )
        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("IS_UPI_ACC_REG_SDK_RESULT_SENT")
            for ((key, value) in eventData) {
                event.put(value, key)
            }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
        // The callback gets true only when both flags hold; for example, show=true with
        // isRegistered=false gives false.
        callback.onResponse(isRegistered && show)

    }
}
