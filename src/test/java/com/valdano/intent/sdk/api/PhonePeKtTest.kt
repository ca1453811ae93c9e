/*
 * Tests the SDK's static merchant API in PhonePeKt against a local PaymentBackend and a fake
 * wallet app installed in Robolectric's package manager. setUp clears the shared object cache,
 * shortens event batching, gives merchant M1 a config containing a known boolean, calls init, and
 * waits until the config sync writes that boolean. Every test therefore starts from an initialized
 * SDK with a fetched config. Tests then check factory lookups, stored preferences, started intents
 * and the requests the backend recorded. waitFor blocks until its block yields a non-null value
 * and returns that value, so takeIf turns a false condition into "keep waiting".
 */
package com.valdano.intent.sdk.api

import testing.waitFor
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import analytics.events.AnalyticsTracker
import backend.PaymentBackend
import cardvalidation.CardValidationListener
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.ObjectFactory
import core.SdkRegistry
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import model.ConfigRepository
import model.TransactionPayload
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.AnalyticsStorage
import wallet.WalletApp

@RunWith(RobolectricTestRunner::class)
class PhonePeKtTest {
    /**
     * A backend per test instance, closed again in tearDown.
     */
    private val backend = PaymentBackend().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads the factory that init installed
     * rather than one captured before it.
     */
    private val factory get() = SdkRegistry.getObjectFactory()

    @Before
    fun setUp() {
        // The instance cache belongs to the ObjectFactory companion and survives between tests, so
        // it is emptied before a fresh repository is built.
        ObjectFactory.instanceCache.instances.clear()
        // each event upload that a call starts makes one pass
        ObjectFactory(app).get(ConfigRepository::class.java).store.getPreferences().edit()
            .putLong("event_batching_delay_ms", 50).putLong("event_batching_timeout_ms", 10).commit()
        // The backend serves false here, while config() reads the key with a default of true, so
        // the later false proves the value came from the sync.
        backend.merchantConfigs["M1"] = JSONObject("""{"booleans": {"sdk_config_is_should_show_enabled": false}}""")
        assertTrue(PhonePeKt.init(app, "M1", "flow-1", PhonePeEnvironment.SANDBOX))
        // The wait is on the key being present, since it is absent until the sync has written it.
        waitFor { config().takeIf { it.contains("sdk_config_is_should_show_enabled") } }
    }

    @After
    fun tearDown() = backend.close()

    private fun config() = factory.get(ConfigRepository::class.java).store.getPreferences()

    @Test
    fun initSetsUpTheFactoryAndSyncsTheConfig() {
        assertEquals(PhonePeEnvironment.SANDBOX, SdkRegistry.getEnvironment(factory))
        assertEquals("flow-1", factory.lookup("flowId"))
        assertFalse(config().getBoolean("sdk_config_is_should_show_enabled", true))
        // Exactly one config request was made, and it carried the merchant id.
        assertEquals("M1", backend.requests.single { it.path.endsWith("/sdk/v1/config") }.merchantId)

        // with an app id, init uploads the queued events
        factory.get(AnalyticsTracker::class.java).let { it.saveEvent(it.createEvent("QUEUED")) }
        // The same init with an app id as the sixth argument starts an upload; the event saved
        // just above must show up in its body.
        assertTrue(PhonePeKt.init(app, "M1", "flow-1", PhonePeEnvironment.SANDBOX, false, "app-1"))
        assertTrue(waitFor { backend.requests.firstOrNull { it.path.endsWith("/sdk/v1/events") } }.body.contains("QUEUED"))

        // A blank flow id makes init return false.
        assertFalse(PhonePeKt.init(app, "M1", " "))
    }

    @Test
    fun theAppQueriesSeeTheInstalledApps() {
        // Only a PackageInfo with the wallet package name: the no-argument-false check finds it,
        // but the check with true does not, so true requires more than the package being present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = WalletApp.PACKAGE })
        assertTrue(PhonePeKt.isPhonePeAppInstalled(false))
        assertFalse(PhonePeKt.isPhonePeAppInstalled(true))

        // A full fake install satisfies the stricter check and reports its version code as a Long.
        WalletApp.install(versionCode = 720)
        WalletApp.install("com.valdano.upi.other")
        assertTrue(PhonePeKt.isPhonePeAppInstalled(true))
        assertEquals(720L, PhonePeKt.getPhonePeAppVersionCode())
        // Sorting makes the comparison independent of the order in which the package manager
        // returns the apps.
        assertEquals(listOf(WalletApp.PACKAGE, "com.valdano.upi.other"), PhonePeKt.getUpiApps().map { it.packageName }.sorted())
        // Neither of the other two app checks finds anything, in either mode.
        assertFalse(PhonePeKt.isGooglePayAppInstalled(false) || PhonePeKt.isPayTMAppInstalled(true))
    }

    @Test
    fun theWalletAppAnswersRegistrationAndUserValidity() {
        // A thread-safe list, because answers may arrive from background threads.
        val answers = CopyOnWriteArrayList<Any>()
        PhonePeKt.isUPIAccountRegistered { answers += it }
        // With no wallet installed, the answer is false at once, without any wait.
        assertEquals(listOf(false), answers)

        val wallet = WalletApp.install()
        PhonePeKt.isUPIAccountRegistered { answers += it }
        config().edit().putBoolean("sdk_config_is_should_show_enabled", true).commit()
        wallet.userId = null
        // This third call comes after the config flag turned on and the wallet's user was cleared,
        // and it answers false.
        PhonePeKt.isUPIAccountRegistered { answers += it }
        waitFor { answers.takeIf { it.size == 3 } }
        // The two answers after install arrive asynchronously, so the assertion runs only after
        // waiting for three entries.
        assertEquals(listOf(false, true, false), answers)

        wallet.userId = "user-1"
        PhonePeKt.validateUser(wallet.phoneNumber) { answers += it }
        waitFor { answers.takeIf { it.size == 4 } }
        PhonePeKt.validateUser("9000000000") { answers += it }
        waitFor { answers.takeIf { it.size == 5 } }
        wallet.upiRegistered = true
        PhonePeKt.isUPIAccountRegistered { answers += it }
        PhonePeKt.validateUser("9000000000") { answers += it }
        // drop(3) skips the three registration answers. The wallet's own number is VALID and
        // another number INVALID; once upiRegistered is set, registration answers true and that
        // other number becomes VALID.
        assertEquals(listOf(UserValidityStatus.VALID, UserValidityStatus.INVALID, true, UserValidityStatus.VALID), answers.drop(3))
        // the events of these calls carry no phone number, queued or sent
        fun events() = backend.requests.joinToString { it.body } +
            factory.get(AnalyticsStorage::class.java).getPreferences().getString("1bca992e", "")
        // Events are searched both in the uploaded bodies and in the local queue, so a number
        // would be caught whether or not the event had been sent yet.
        waitFor { events().takeIf { it.contains("VALIDATE_USER") } }
        assertFalse(events().contains(wallet.phoneNumber) || events().contains("9000000000"))
    }

    @Test
    fun startTransactionRunsThePaymentAndReturnsItsResult() {
        val wallet = WalletApp.install()
        // Only created, because an activity-result launcher has to be registered before the
        // activity reaches STARTED.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val merchant = controller.get()
        var result: Intent? = null
        val launcher = merchant.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result = it.data }
        controller.start().resume()
        // Starting the transaction records the token and the order id in the factory before any
        // activity opens.
        PhonePeKt.startTransaction(merchant, TransactionRequest("order-1", "token-1", UpiIntentPaymentMode(WalletApp.PACKAGE)), launcher)
        assertEquals("token-1", factory.lookup("KEY_PRIMER_TOKEN"))
        assertEquals("order-1", factory.lookup("merchantOrderId"))

        val start = shadowOf(merchant).nextStartedActivityForResult.intent
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, start.flags)
        // The payment activity is built from the exact intent the merchant started, so it reads
        // the extras the SDK put in.
        val payment = Robolectric.buildActivity(B2bPgActivity::class.java, start).setup().get()
        val walletStart = waitFor { shadowOf(payment).nextStartedActivityForResult }.intent
        // The fake wallet turns the payment request into a result code and data, which are fed
        // back as if the wallet activity had returned.
        wallet.pay(walletStart).let { (code, data) -> shadowOf(payment).receiveResult(walletStart, code, data) }
        waitFor { payment.isFinishing.takeIf { it } }
        // The payment activity's result is handed back to the merchant, which triggers the
        // launcher callback that sets result.
        shadowOf(merchant).receiveResult(start, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        // The result string is derived from the token: a txnId of "T" plus the token, a txnRef
        // equal to the token, and Status SUCCESS.
        assertEquals("txnId=Ttoken-1&txnRef=token-1&Status=SUCCESS", result!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun eachStartFormCarriesItsPayload() {
        val merchant = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val primitive = com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest(
            "order-2", "token-2", """{"paymentMode": {"type": "UPI_INTENT"}}""", "com.valdano.upi.other"
        )
        PhonePeKt.startTransaction(merchant, primitive, 7)
        PhonePeKt.startCheckoutPage(merchant, "token-3", "order-3", 9)

        // The two starts are read back and reversed so that they line up with the call order,
        // request codes 7 and then 9.
        val starts = listOf(shadowOf(merchant).nextStartedActivityForResult, shadowOf(merchant).nextStartedActivityForResult).reversed()
        assertEquals(listOf(7, 9), starts.map { it.requestCode })
        // The primitive request names its target app; the checkout page names none.
        assertEquals(listOf("com.valdano.upi.other", null), starts.map { it.intent.getStringExtra("openIntentWithApp") })
        val payloads = starts.map { it.intent.getSerializableExtra("request") as TransactionPayload }
        // The checkout page is sent with the PAY_PAGE mode and its own token.
        assertEquals(listOf("UPI_INTENT" to "token-2", "PAY_PAGE" to "token-3"), payloads.map { it.paymentMode to it.token })
        // The later call's order id replaced the earlier one.
        assertEquals("order-3", factory.lookup("merchantOrderId"))
    }

    @Test
    fun validateCardDetailsAnswersTheListenerWithTheEnvironmentHeaders() {
        PhonePeKt.setHeaders(mapOf("X-Feature" to "on"))
        val merchant = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // An expiry year one ahead of the current year keeps the card from being expired on any
        // run date.
        val year = "${Calendar.getInstance().get(Calendar.YEAR) + 1}"
        var outcome: String? = null
        PhonePeKt.validateCardDetails(NewCardPaymentMode("4111111111111111", "123", "12", year, "Asha Rao"), object : CardValidationListener {
            override fun onValid() { outcome = "valid" }
            override fun onInvalid(errorMessage: String) { outcome = errorMessage }
        }, merchant.lifecycleScope)
        // waitFor returns the outcome once a listener method has set it.
        assertEquals("valid", waitFor { outcome })
        // The headers given to setHeaders were sent with the card config request.
        assertEquals("on", backend.requests.last { it.path.endsWith("/cards/config") }.headers.getFirst("X-Feature"))

        factory.put(PhonePeEnvironment.RELEASE, "merchantSdkEnv")
        factory.put(null, "FEATURE_ENV_NETWORK_HEADERS")
        PhonePeKt.setHeaders(mapOf("X-Feature" to "on"))
        // Once the environment is RELEASE, setHeaders leaves FEATURE_ENV_NETWORK_HEADERS null.
        assertNull(factory.lookup("FEATURE_ENV_NETWORK_HEADERS"))
    }
}
