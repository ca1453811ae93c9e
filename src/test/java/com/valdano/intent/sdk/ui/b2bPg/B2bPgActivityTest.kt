/*
 * Starts B2bPgActivity with the extras the merchant API puts and checks how it ends: result code
 * and extras, the requests to /pay, and for pay pages the WebView with its JavaScript bridges.
 * start builds those extras, with an optional saved backend answer that spares the /pay request.
 * walletAnswers lets the fake wallet answer the request the activity started and feeds that result
 * back. finished waits for isFinishing before reading the result intent, and payPaths counts /pay
 * requests so tests can tell a fresh call from a replayed answer.
 */
package com.valdano.intent.sdk.ui.b2bPg

import testing.newSession
import testing.waitFor
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebSettings
import androidx.appcompat.app.AlertDialog
import app.webview.WebViewFragment
import backend.PaymentBackend
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import core.ObjectFactory
import java.util.Calendar
import model.TransactionPayload
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import paypage.PayPageContext
import state.WebAction
import wallet.WalletApp

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {
    /**
     * One backend per test instance, closed in tearDown.
     */
    private val backend = PaymentBackend().start()
    private lateinit var factory: ObjectFactory
    private lateinit var wallet: WalletApp

    @Before
    fun setUp() {
        // A fresh session per test; values put into this factory before start reach the activity
        // through its extras.
        factory = newSession()
        wallet = WalletApp.install()
    }

    @After
    fun tearDown() = backend.close()

    /** Starts the activity with the extras the merchant API puts; [saved] is a saved backend answer. */
    private fun start(mode: String, json: String = "{}", app: String? = WalletApp.PACKAGE, saved: String? = null, token: String = "token-1"):
        ActivityController<B2bPgActivity> {
        val extras = Bundle().apply {
            // The session factory travels as a parcelable extra, so values such as
            // isExternalCardValidation or flowId set on it beforehand steer the activity.
            putParcelable("data_factory", factory)
            putSerializable("request", TransactionPayload(token, json, mode))
            putString("openIntentWithApp", app)
            putBoolean("show_loader_on_launch", true)
            putString("B2B_PG_Response", saved)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java).putExtras(extras)
        // setup() drives create, start and resume, so the payment flow begins before this returns.
        return Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup()
    }

    private fun idleUntil(done: () -> Boolean) {
        waitFor { done().takeIf { it } }
    }

    private fun finished(activity: Activity): Intent {
        // The result intent is only read once the activity has started finishing.
        idleUntil { activity.isFinishing }
        return shadowOf(activity).resultIntent
    }

    /** The wallet app answers the payment request that the activity started. */
    private fun walletAnswers(activity: Activity): Intent {
        // peek waits without consuming; the following next call then removes the intent, so a
        // later call sees only a new start.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val (code, data) = wallet.pay(request)
        shadowOf(activity).receiveResult(request, code, data)
        return request
    }

    /**
     * Asserts a canceled result and returns the error code paired with the error message.
     */
    private fun errorOf(activity: Activity) = finished(activity).let {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        it.getStringExtra("key_error_code") to it.getStringExtra("key_error_result")
    }

    private fun payPaths() = backend.requests.filter { it.path.endsWith("/pay") }

    @Test
    fun payOpensTheTargetAppAndReturnsItsResult() {
        val activity = start("UPI_INTENT").get()
        val request = walletAnswers(activity)

        assertEquals(WalletApp.PACKAGE, request.`package`)
        // The UPI request's tr parameter equals the token.
        assertEquals("token-1", request.data!!.getQueryParameter("tr"))
        // A single /pay request, authorized with the token.
        assertEquals("Bearer token-1", payPaths().single().authorization)
        assertEquals("txnId=Ttoken-1&txnRef=token-1&Status=SUCCESS", finished(activity).getStringExtra("key_txn_result"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aCancelledAppResultFallsBackToTheFailedStatus() {
        // Without a signed-in user the wallet answers with a cancel, and the activity passes that
        // on as a failed status.
        wallet.userId = null
        val activity = start("PPE_INTENT").get()
        walletAnswers(activity)

        assertEquals("Status=FAILED", finished(activity).getStringExtra("key_txn_result"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aCollectFinishesWithOk() {
        // A request naming a VPA ends with OK and RESULT_OK, without needing a wallet answer.
        val activity = start("UPI_INTENT", """{"vpa":"asha@upi"}""").get()

        assertEquals("OK", finished(activity).getStringExtra("key_txn_result"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun eachFailureFinishesWithItsErrorCode() {
        // An unknown mode reaches the backend, and its error message is passed through as the
        // error result.
        assertEquals("ERROR_B2B_API_RETURNED_ERROR" to "unsupported payment mode BOGUS", errorOf(start("BOGUS").get()))
        assertEquals("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL" to null, errorOf(start("UPI_INTENT", app = null).get()))
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME" to null, errorOf(start("UPI_INTENT", app = "com.valdano.none").get()))
        assertEquals("ERROR_B2B_API_RETURNED_ERROR" to "no token", errorOf(start("UPI_INTENT", token = "").get()))
        // The first four cases each made a /pay request.
        assertEquals(4, payPaths().size)
        // A saved answer that is not JSON fails to parse, with no new request.
        val parse = errorOf(start("UPI_INTENT", saved = "<html>").get())
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", parse.first)
        // Three rejected pay-page URLs: plain http, another host, and a javascript path; each is
        // returned as the error result.
        for (url in listOf("http://pay.payments.example/x", "https://payments.example/x", "https://pay.payments.example/javascript")) {
            val page = JSONObject().put("action", "WEBVIEW").put("url", url).toString()
            assertEquals("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR" to url, errorOf(start("PAY_PAGE", saved = page).get()))
        }
        // Still four requests: saved answers never call /pay.
        assertEquals(4, payPaths().size)
    }

    @Test
    fun aSavedResponseIsReplayedWithoutASecondRequest() {
        val first = start("UPI_INTENT")
        idleUntil { shadowOf(first.get()).peekNextStartedActivityForResult() != null }
        val state = Bundle().also { first.saveInstanceState(it) }
        // The saved state marks the wallet as launched and keeps the backend answer under
        // B2B_PG_Response.
        assertTrue(state.getBoolean("deeplink_launched"))

        val second = start("UPI_INTENT", saved = state.getString("B2B_PG_Response")).get()
        walletAnswers(second)
        finished(second)
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        // The replayed answer drives the second activity to a normal finish with only the first
        // activity's /pay request.
        assertEquals(1, payPaths().size)
    }

    @Test
    fun aCardIsValidatedFirstUnlessTheMerchantDidIt() {
        val year = "${Calendar.getInstance().get(Calendar.YEAR) + 1}"
        // The card's JSON form is the request JSON given to the activity.
        val badCard = NewCardPaymentMode("4111111111111112", "123", "12", year, "Asha Rao").jsonRepresentation.toString()
        // Validation rejects this card before /pay.
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", errorOf(start("CARD", badCard).get()).first)
        assertTrue(payPaths().isEmpty())

        // With the factory flag set, the same card skips validation, reaches /pay, and opens the
        // web fragment.
        factory.put(true, "isExternalCardValidation")
        val activity = start("CARD", badCard).get()
        idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals(1, payPaths().size)
    }

    @Test
    fun aPayPageOpensInTheWebViewAndGetsEveryAnswerAsACallback() {
        val year = "${Calendar.getInstance().get(Calendar.YEAR) + 1}"
        val card = NewCardPaymentMode("4111111111111111", "123", "12", year, "Asha Rao").jsonRepresentation.toString()
        factory.put("flow-1", "flowId")
        val activity = start("CARD", card).get()
        idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        val view = (activity.supportFragmentManager.fragments.single() as WebViewFragment).webView
        val webView = shadowOf(view)

        // The card page is loaded with the token as its query parameter.
        assertEquals("https://pay.payments.example/v2/card?token=token-1", webView.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        val context = webView.getJavascriptInterface("PayPageContext") as PayPageContext
        // The page context exposes the session's flow id.
        assertEquals("flow-1", JSONObject(context.contextData!!).getString("flowId"))
        assertTrue(listOf("NativeStore", "SMSManager", "PermissionManager").all { webView.getJavascriptInterface(it) != null })
        val bridge = webView.getJavascriptInterface("NativeSDK") as jsbridge.BridgeHandler

        bridge.invokeAppIntent("ctx", "upi://pay?tr=page-1", WalletApp.PACKAGE, "onApp")
        idleUntil { webView.lastEvaluatedJavascript?.contains("APP_INTENT_LAUNCH_SUCCESS") == true }
        // The callback receives two "null" strings, the context and a JSON payload, each quoted.
        assertTrue(webView.lastEvaluatedJavascript.startsWith("javascript:onApp(\"null\"  , \"null\" , \"ctx\" , \"{"))
        walletAnswers(activity)
        // The payment result comes back to the page as RESULT_OK.
        idleUntil { webView.lastEvaluatedJavascript.contains("RESULT_OK") }
        wallet.userId = null
        bridge.invokeAppIntent("ctx", "upi://pay?tr=page-2", WalletApp.PACKAGE, "onApp")
        walletAnswers(activity)
        // A wallet cancel reaches the page as RESULT_CANCELLED with the message Status=FAILED.
        idleUntil { webView.lastEvaluatedJavascript.endsWith(""""{\"responseType\":\"RESULT_CANCELLED\",\"message\":\"Status=FAILED\"}")""") }

        bridge.invokeAppIntent("ctx", "upi://pay", "com.valdano.none", "onApp")
        // A package with no activity to resolve is reported as INTENT_RESOLVE_ACTIVITY_NULL.
        idleUntil { webView.lastEvaluatedJavascript.contains("INTENT_RESOLVE_ACTIVITY_NULL") }
        bridge.isAppInstalled("it's", WalletApp.PACKAGE, "onInstalled")
        // The context with its apostrophe comes back unchanged inside double quotes.
        idleUntil { webView.lastEvaluatedJavascript == "javascript:onInstalled(\"null\"  , \"null\" , \"it's\" , \"true\")" }
    }

    @Test
    fun backPressAsksAndLeavesOnlyOnYes() {
        val page = JSONObject().put("action", "WEBVIEW").put("url", "https://pay.payments.example/p").toString()
        val activity = start("PAY_PAGE", saved = page).get()
        idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        fun press(choice: (AlertDialog) -> Unit): WebAction? {
            // Back press shows the confirm dialog; choice then picks a button or cancels it.
            activity.onBackPressed()
            choice(ShadowDialog.getLatestDialog() as AlertDialog)
            // Runs the work the click posted before the view model is read.
            shadowOf(Looper.getMainLooper()).idle()
            // The latest WebAction the view model posted.
            return activity.webViewModel.events.value as WebAction?
        }

        assertEquals(WebAction.STAY, press { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() })
        assertEquals(WebAction.STAY, press { it.cancel() })
        assertFalse(activity.isFinishing)
        // Only the positive button posts EXIT, and only then does the activity finish.
        assertEquals(WebAction.EXIT, press { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        assertTrue(activity.isFinishing)
    }
}
