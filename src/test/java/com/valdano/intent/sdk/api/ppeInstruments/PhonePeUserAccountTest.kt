/*
 * Tests PhonePeUserAccount's instrument lookup and its account-linking flow against a local
 * backend and a fake wallet app, using a provider that records every callback as a string. setUp
 * builds a fresh session factory with a flow id and a null environment, shortens event batching,
 * installs the wallet, and registers the activity as result caller, its lifecycle scope and the
 * provider. All of this happens while the activity is only created; start and resume come
 * afterwards. tearDown unsets all three, because they are held statically and would otherwise
 * carry over into the next test. Most tests go through fetch and then compare the recorded strings
 * with the requests the backend saw.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import testing.newSession
import testing.waitFor
import analytics.events.AnalyticsTracker
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import backend.PaymentBackend
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import core.ObjectFactory
import core.SdkRegistry
import http.HttpClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.ConfigRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ppe.instruments.InstrumentsResultLambda
import ppe.instruments.LinkButtonHideLambda
import ppe.instruments.PpeTaskLambda
import storage.AnalyticsStorage
import wallet.WalletApp

@RunWith(RobolectricTestRunner::class)
class PhonePeUserAccountTest {
    private val backend = PaymentBackend().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by every setUp; a fresh session per test keeps stored preferences separate between
     * tests.
     */
    private lateinit var factory: ObjectFactory
    private lateinit var wallet: WalletApp
    private lateinit var activity: ComponentActivity
    /** What reached the provider, in order; "@bg" marks a call off the main thread. */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * The list from the latest onInstrumentsReady call, read by the availability assertions.
     */
    private var instruments: List<Instrument>? = null

    private val provider = object : PhonePeUserAccountProvider {
        fun record(call: String) {
            calls += call + if (Looper.myLooper() == Looper.getMainLooper()) "" else "@bg"
        }
        override fun onConsentGiven() = record("consent")
        override fun showLinkButton() = record("show")
        override fun onInstrumentsReady(code: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
            // Qualified because the parameter named instruments shadows the field.
            this@PhonePeUserAccountTest.instruments = instruments
            record("ready:$code")
        }
        override fun hideLinkButton(hideReason: LinkButtonHideReason) = record("hide:$hideReason")
    }

    @Before
    fun setUp() {
        factory = newSession()
        // This flow id is sent in the instruments request body; clearing it changes the backend's
        // answer.
        factory.put("flow-1", "flowId")
        // No environment is set here; setting SANDBOX later is what produces the invalid consent
        // URL outcome.
        factory.put(null, "merchantSdkEnv")
        // every event upload makes one pass and ends
        config().putLong("event_batching_delay_ms", 50L).putLong("event_batching_timeout_ms", 20L).commit()
        wallet = WalletApp.install()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        activity = controller.get()
        // Registered before start, since a result caller must register its launchers before the
        // activity is STARTED.
        PhonePeUserAccount.setActivityResultCaller(activity)
        PhonePeUserAccount.setLifecycleCoroutineScope(activity.lifecycleScope)
        PhonePeUserAccount.setPhonePeUserAccountProvider(provider)
        controller.start().resume()
    }

    @After
    fun tearDown() {
        PhonePeUserAccount.unsetActivityResultCaller()
        PhonePeUserAccount.unsetLifecycleCoroutineScope()
        PhonePeUserAccount.unsetPhonePeUserAccountProvider()
        backend.close()
    }

    private fun config() = factory.get(ConfigRepository::class.java).store.getPreferences().edit()

    private fun await(done: () -> Boolean) {
        // takeIf turns false into null, which waitFor treats as not done yet.
        waitFor { done().takeIf { it } }
    }

    /** getUserInstruments, until [count] provider calls came. */
    private fun fetch(token: String, count: Int = 1): List<String> {
        // Cleared first so the returned list holds only this call's callbacks.
        calls.clear()
        PhonePeUserAccount.getUserInstruments(token)
        // At least count, because later callbacks may still arrive; the returned copy is taken at
        // that moment.
        await { calls.size >= count }
        return calls.toList()
    }

    private fun runTask(task: suspend () -> Unit) {
        // Runs on the IO dispatcher, so any callback that is not moved to the main thread gets
        // recorded with the background marker.
        val job = CoroutineScope(Dispatchers.IO).launch { task() }
        await { job.isCompleted }
    }

    /**
     * Only the saved-instruments calls, leaving out config and event uploads.
     */
    private fun instrumentRequests() = backend.requests.filter { it.path.endsWith("/payments/v2/sdk/saved-instruments") }

    @Test
    fun anUnlinkedUserGetsTheLinkButton() {
        // A token the backend does not know as linked yields only the link button.
        assertEquals(listOf("show"), fetch("tok-a"))
        val request = instrumentRequests().single()
        // The token goes out as a Bearer authorization, and the flow id goes in the JSON body.
        assertEquals("Bearer tok-a", request.authorization)
        assertEquals("flow-1", JSONObject(request.body).getString("flowId"))
    }

    @Test
    fun savedInstrumentsComeWithTheAvailabilityTheAppConfirms() {
        // The token is marked as linked so the backend returns saved instruments for it.
        PaymentBackend.linkedTokens += "tok-b"
        // UPI Lite is over the wallet's one-click limit, the one-click amount within it
        backend.amountToCheckForUpiLite = 2000
        // Two callbacks are awaited: the ready result, then the button being hidden because
        // consent exists.
        assertEquals(listOf("ready:SUCCESS", "hide:CONSENT_GRANTED"), fetch("tok-b", 2))
        assertEquals(mapOf("ONE_CLICK_PAY" to true, "UPI_LITE" to false), instruments!!.associate { it.type to it.isAvailable })

        // a possible UPI Lite payment makes one-click available too
        backend.amountToCheckForUpiLite = 800
        // The same token fetched again with an amount of 800 instead of 2000.
        fetch("tok-b", 2)
        assertEquals(mapOf("ONE_CLICK_PAY" to true, "UPI_LITE" to true), instruments!!.associate { it.type to it.isAvailable })
    }

    @Test
    fun anAnswerOfNoKnownTypeIsAnInvalidApiResponse() {
        // Without a flow id, the backend's answer carries no instrument type the SDK knows.
        factory.put(null, "flowId")
        assertEquals(listOf("ready:INVALID_API_RESPONSE"), fetch("tok"))
    }

    @Test
    fun eachPreCheckGivesItsCode() {
        val codes = mutableListOf<String>()
        // A null app context is the first check to fail; it is restored right after.
        ObjectFactory.appContext = null
        codes += fetch("tok")
        ObjectFactory.appContext = app
        codes += fetch("")
        // Each step below breaks one precondition while the earlier ones hold again, so the list
        // of codes maps one-to-one onto the checks.
        shadowOf(app.packageManager).removePackage(WalletApp.PACKAGE)
        codes += fetch("tok")
        // Reinstalled at version 100 with the feature turned off; FEATURE_NOT_ENABLED is reported
        // even though the app is old, so the feature check comes before the version check.
        WalletApp.install(versionCode = 100)
        config().putBoolean("payment_options_is_enabled", false).commit()
        codes += fetch("tok")
        config().putBoolean("payment_options_is_enabled", true).commit()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is saved so it can be put back after the offline step.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        codes += fetch("tok")
        connectivity.setActiveNetworkInfo(network)
        // With the network restored, only the old version 100 is left to fail, giving OLD_APP.
        codes += fetch("tok")
        assertEquals(
            listOf("SDK_INIT_NOT_CALLED", "INVALID_TOKEN", "APP_NOT_INSTALLED", "FEATURE_NOT_ENABLED", "NETWORK_UNAVAILABLE", "OLD_APP")
                .map { "ready:$it" },
            codes
        )
        // None of these checks lets a request reach the backend.
        assertTrue(instrumentRequests().isEmpty())
    }

    @Test
    fun consentInTheWalletAppFetchesTheInstruments() {
        // The link launched below carries this token, so linkPhonePe uses the token of the last
        // getUserInstruments call.
        fetch("tok-c")
        calls.clear()
        PhonePeUserAccount.linkPhonePe()
        // peek leaves the started intent in place for answerConsent to consume.
        val launched = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("ppe://linkinstruments?token=tok-c", launched.dataString)
        assertEquals(WalletApp.PACKAGE, launched.`package`)
        wallet.answerConsent(activity)
        await { calls.size >= 3 }
        // After consent the instruments are fetched again, giving ready and then hide.
        assertEquals(listOf("consent", "ready:SUCCESS", "hide:CONSENT_GRANTED"), calls)
    }

    @Test
    fun eachOtherEndOfLinking() {
        fetch("tok-d")
        calls.clear()
        PhonePeUserAccount.linkPhonePe()
        // A second launch while the first is unanswered gives DUPLICATE_INTENT_LAUNCH.
        PhonePeUserAccount.linkPhonePe()
        // nobody signed in: the user backs out
        wallet.userId = null
        wallet.answerConsent(activity)
        wallet.userId = "user-1"
        // With no consents left, the wallet's answer hides the button with CONSENT_LIMIT_BREACHED.
        wallet.consentsLeft = 0
        PhonePeUserAccount.linkPhonePe()
        wallet.answerConsent(activity)
        shadowOf(app.packageManager).removePackage(WalletApp.PACKAGE)
        WalletApp.install(versionCode = 100)
        // After a reinstall at version 100, the link gives PPE_APP_NOT_FOUND_TO_HANDLE_INTENT.
        PhonePeUserAccount.linkPhonePe()
        // the link came for another environment than the SDK's
        factory.put(PhonePeEnvironment.SANDBOX, "merchantSdkEnv")
        // The version 100 app is still installed here, yet INVALID_CONSENT_URL is reported, so the
        // environment check comes before the handler check.
        PhonePeUserAccount.linkPhonePe()
        await { calls.size >= 5 }
        assertEquals(
            listOf(
                "ready:DUPLICATE_INTENT_LAUNCH", "show", "hide:CONSENT_LIMIT_BREACHED",
                "hide:PPE_APP_NOT_FOUND_TO_HANDLE_INTENT", "hide:INVALID_CONSENT_URL"
            ),
            calls
        )
    }

    @Test
    fun afterAnUnsetTheEntryPointsStopAtTheirCheck() {
        fetch("tok-e")
        calls.clear()
        PhonePeUserAccount.unsetActivityResultCaller()
        // With no result caller, linkPhonePe launches nothing and reports nothing.
        PhonePeUserAccount.linkPhonePe()
        PhonePeUserAccount.unsetPhonePeUserAccountProvider()
        // With no provider, the call stops before any request, which keeps the request count at 1.
        PhonePeUserAccount.getUserInstruments("tok-e")
        PhonePeUserAccount.setPhonePeUserAccountProvider(provider)
        PhonePeUserAccount.unsetLifecycleCoroutineScope()
        // The provider is back, but with no coroutine scope the call stops before any request.
        PhonePeUserAccount.getUserInstruments("tok-e")
        // Runs any posted callbacks so that the empty list below is meaningful.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(1, instrumentRequests().size)
    }

    @Test
    fun theRequestCarriesTheMappingIdAndAMissingOneOrATimeoutIsReported() {
        val codes = fetch("tok-f").toMutableList()
        val request = instrumentRequests().single()
        // The request body carries a mapping id with the SIMP prefix.
        assertTrue(JSONObject(request.body).getString("mappingId").startsWith("SIMP"))
        assertEquals("Bearer tok-f", request.authorization)
        wallet.userId = null
        // Without a signed-in wallet user, APP_COMM_FAILED is reported and no request is sent.
        codes += fetch("tok-f")
        wallet.userId = "user-1"
        // a backend that takes the connection and never answers
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            System.setProperty(HttpClient.BASE_URL_PROPERTY, "http://127.0.0.1:${silent.localPort}")
            // A short API timeout makes the fetch end with API_TIME_OUT instead of hanging on the
            // silent socket.
            config().putInt("payment_options_api_timeout", 100).commit()
            codes += fetch("tok-f")
        }
        assertEquals(listOf("show", "ready:APP_COMM_FAILED", "ready:API_TIME_OUT"), codes)
        // Still one request: the APP_COMM_FAILED step sent none, and the silent socket is not the
        // recording backend.
        assertEquals(1, instrumentRequests().size)
    }

    @Test
    fun providerCallbacksRunOnTheMainThread() {
        runTask {
            (2..4).forEach { PpeTaskLambda(it).run() }
            InstrumentsResultLambda(InstrumentsResultCode.SUCCESS, emptyList<Instrument>(), null).run()
            LinkButtonHideLambda(LinkButtonHideReason.CONSENT_GRANTED).run()
        }
        assertEquals(listOf("consent", "show", "show", "ready:SUCCESS", "hide:CONSENT_GRANTED"), calls)
    }

    @Test
    fun theLocalEventLimitFlushesTheQueuePastIt() {
        // A local limit of 2 events.
        config().putLong("event_local_event_size_limit", 2L).commit()
        val tracker = factory.get(AnalyticsTracker::class.java)
        val store = factory.get(AnalyticsStorage::class.java).getPreferences()
        // The stored queue string is split on its separator, and each part's eventName is read.
        fun queued() = store.getString("1bca992e", "")!!.split("@%#").map { JSONObject(it).getString("eventName") }
        // Cleared so that only the events saved below are in the queue.
        store.edit().clear().commit()
        repeat(2) { tracker.saveEvent(tracker.createEvent("E$it")) }
        runTask { PpeTaskLambda(5).run() }
        // Two events at a limit of 2 stay queued, so the limit is only passed above it.
        assertEquals(listOf("E0", "E1"), queued())
        tracker.saveEvent(tracker.createEvent("E2"))
        runTask { PpeTaskLambda(5).run() }
        // A third event passes the limit, and case 5 replaces the whole queue with one
        // SDK_EVENTS_FLUSHED event.
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), queued())
    }

    @Test
    fun consumingThePrimerTokenUploadsTheQueueWithIt() {
        fetch("tok-s")
        // an upload still running from before ignores a new start, so start again until one sends
        await {
            if (backend.eventBatches().isEmpty()) runBlocking { SdkRegistry.consumePrimerToken() }
            backend.eventBatches().isNotEmpty()
        }
        // The upload is authorized with the primer token from the earlier fetch.
        assertEquals("Bearer tok-s", backend.requests.first { it.path.endsWith("/sdk/v1/events") }.authorization)
    }
}
