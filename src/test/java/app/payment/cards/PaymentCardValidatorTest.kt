/*
 * Exercises PaymentCardValidator and CardValidationTask on a fresh session against a local
 * backend. The areas covered are card rules checked after a card-config fetch, mapping ids derived
 * from a fake wallet app's user, each environment's base URL, and the other behaviours that the
 * validator's constructor number selects. Each card case changes one field of a default card that
 * passes every rule. The validate helper turns the listener's callbacks into one string, so each
 * rule is a single assertEquals.
 */
package app.payment.cards

import testing.newSession
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import backend.PaymentBackend
import cardvalidation.CardValidationListener
import cardvalidation.CardValidationTask
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import core.ObjectFactory
import java.security.MessageDigest
import java.util.Calendar
import java.util.TreeSet
import kotlinx.coroutines.runBlocking
import model.ConfigRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import wallet.WalletApp

@RunWith(RobolectricTestRunner::class)
class PaymentCardValidatorTest {
    private val backend = PaymentBackend().start()
    private lateinit var factory: ObjectFactory
    /**
     * Expiry defaults to next year, so the default card is never expired, whatever year the test
     * runs in.
     */
    private val nextYear = "${Calendar.getInstance().get(Calendar.YEAR) + 1}"

    @Before
    fun setUp() {
        factory = newSession()
    }

    @After
    fun tearDown() = backend.close()

    private fun card(number: String = "4111111111111111", cvv: String = "123", month: String = "12",
                     year: String = nextYear, name: String = "Asha Rao") = NewCardPaymentMode(number, cvv, month, year, name)

    /**
     * Gives "valid" or the rejection message. runBlocking returns only after execute has finished
     * and the listener has been called.
     */
    private fun validate(card: NewCardPaymentMode): String {
        var outcome = ""
        runBlocking {
            CardValidationTask(card, factory, true, object : CardValidationListener {
                override fun onValid() { outcome = "valid" }
                override fun onInvalid(errorMessage: String) { outcome = errorMessage }
            }).execute()
        }
        return outcome
    }

    @Test
    fun aValidCardPassesTheTask() {
        assertEquals("valid", validate(card()))
        // One validation makes exactly one request, to the card config path.
        assertEquals("/web-sdk/v1/cards/config", backend.requests.single().path)
    }

    @Test
    fun eachRuleRejectsWithItsMessage() {
        val number = "Invalid Card Number. Please enter a valid card number."
        val expiry = "Invalid Expiry Date. Please enter a valid expiry date."
        // A changed last digit, a 15-digit number starting with 4 and a number starting with 6011
        // all fail the number rule.
        assertEquals(number, validate(card(number = "4111111111111112")))
        assertEquals(number, validate(card(number = "411111111111111")))
        assertEquals(number, validate(card(number = "6011111111111117")))
        // A 15-digit number starting with 37 accepts a four-digit CVV, which the default 16-digit
        // card rejects next.
        assertEquals("valid", validate(card(number = "378282246310005", cvv = "1234")))
        assertEquals("Invalid CVV. Please enter a valid CVV.", validate(card(cvv = "1234")))
        // A one-digit month is rejected, and so is January of last year.
        assertEquals(expiry, validate(card(month = "1")))
        assertEquals(expiry, validate(card(month = "01", year = "${Calendar.getInstance().get(Calendar.YEAR) - 1}")))
        // A digit in the holder name fails the name rule.
        assertEquals("Invalid Card Holder Name. Please enter a valid card holder name.", validate(card(name = "Asha 9")))
    }

    @Test
    fun aFailedConfigFetchRejectsWithTheBody() {
        // With the backend down, the config fetch fails. The rejection message is the same text
        // that PaymentCardValidator.errorMessage keeps, and B2bPgViewModel posts that text as its
        // error.
        backend.close()
        val message = validate(card())
        assertNotEquals("valid", message)
        assertEquals(message, PaymentCardValidator.errorMessage)
    }

    @Test
    fun theMappingIdIsMadeOncePerUser() {
        // The fake wallet app's userId decides which mapping id is returned.
        val wallet = WalletApp.install()
        val first = runBlocking { PaymentCardValidator.mappingIdInstance.fetch(factory) } as String
        // The id is "SIMP" followed by 32 upper-case hex digits. The same user gets the same id on
        // the next fetch.
        assertTrue(first.matches(Regex("SIMP[0-9A-F]{32}")))
        assertEquals(first, runBlocking { PaymentCardValidator.mappingIdInstance.fetch(factory) })

        // Another user gets a different id, and no user gives null.
        wallet.userId = "user-2"
        assertNotEquals(first, runBlocking { PaymentCardValidator.mappingIdInstance.fetch(factory) })

        wallet.userId = null
        assertNull(runBlocking { PaymentCardValidator.mappingIdInstance.fetch(factory) })

        wallet.userId = "user-1"
        // With the config's mapping-id flag off, the fetch gives null even when a user is present.
        factory.get(ConfigRepository::class.java).store.getPreferences().edit()
            .putBoolean("sdk_config_is_mapping_id_enabled", false).commit()
        assertNull(runBlocking { PaymentCardValidator.mappingIdInstance.fetch(factory) })
    }

    @Test
    fun eachEnvironmentHasItsUrl() {
        // Environments are taken in declaration order. Sandbox ones get "-sandbox" appended to the
        // base path.
        val urls = PhonePeEnvironment.values().map { env ->
            factory.put(env, "merchantSdkEnv")
            PaymentCardValidator.buildEnvironmentUrl(factory, "/apis/pg", "/x")
        }
        assertEquals(listOf(
            "https://api.valdano.com/apis/pg/x", "https://api-preprod.valdano.com/apis/pg-sandbox/x",
            "https://api-stage.valdano.com/apis/pg/x", "https://api-stage-simulator.valdano.com/apis/pg-sandbox/x"
        ), urls)
    }

    @Test
    fun aPreferenceSummaryIsItsValueOrNotEntered() {
        val context = RuntimeEnvironment.getApplication()
        val text = EditTextPreference(context)
        val list = ListPreference(context).apply { entries = arrayOf("Daily", "Weekly"); entryValues = arrayOf("d", "w") }
        // Read before any value is set, so both summaries are "Not entered".
        val empty = listOf(PaymentCardValidator(5).getSummary(text), PaymentCardValidator(6).getSummary(list))
        text.text = "Koramangala"
        list.value = "w"
        assertEquals(listOf("Not entered", "Not entered"), empty)
        assertEquals("Koramangala", PaymentCardValidator(5).getSummary(text))
        // A list preference shows the label "Weekly" for the stored value "w", not the value
        // itself.
        assertEquals("Weekly", PaymentCardValidator(6).getSummary(list))
    }

    @Test
    fun theOtherKindsDoTheirOwnWork() {
        val context = RuntimeEnvironment.getApplication()
        // Kind 28 creates a TreeSet, and kind 4 creates a set of another kind.
        assertTrue(PaymentCardValidator(28).createSet() is TreeSet<*>)
        assertFalse(PaymentCardValidator(4).createSet() is TreeSet<*>)
        assertTrue(PaymentCardValidator(25).getCryptoInstance("SHA-256", null) is MessageDigest)
        assertTrue(PaymentCardValidator(4).getTimeMillis() > PaymentCardValidator(0).getTimeMillis())
        assertFalse(PaymentCardValidator.createLinePath(0f, 0f, 1f, 1f).isEmpty)

        // Cleared so that only the logs of the calls below are counted.
        ShadowLog.clear()
        // Kind 7 with code 1 logs nothing under this tag. Kind 4 with code 8 logs
        // RESULT_PARSE_EXCEPTION at error level. logDiagnostic then logs
        // DIAGNOSTIC_PROFILE_IS_COMPRESSED.
        PaymentCardValidator(7).onProfileInstallResult(1, null)
        PaymentCardValidator(4).onProfileInstallResult(8, RuntimeException("bad"))
        PaymentCardValidator(4).logDiagnostic()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf("RESULT_PARSE_EXCEPTION", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertEquals(Log.ERROR, logs[0].type)
    }
}
