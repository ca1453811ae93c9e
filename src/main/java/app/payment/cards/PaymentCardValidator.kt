/*
 * Validates a new card for payment using rules downloaded from a card-config request. The class's
 * integer kind also selects other roles for an instance: mapping-id storage, preference summaries,
 * profile-install logging, a time source, a crypto engine factory and a set factory.
 * validateCardAsync calls fetch, parses the response, then runs validateCard. It then reads the
 * companion errorMessage, which validateCard writes as its only failure signal, so that read must
 * directly follow the validateCard call. Instances built with no arguments take kind 17, which
 * falls into the else branch of every when here.
 */
package app.payment.cards

import android.graphics.Path
import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import containers.SetFactory
import analytics.events.AnalyticsTracker
import core.ObjectFactory
import core.ResumeCallback
import core.SdkRegistry
import crypto.EngineFactory
import diagnostics.DiagnosticListener
import java.io.Serializable
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Provider
import java.security.Signature
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TreeSet
import java.util.UUID
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import kotlin.coroutines.suspendCoroutine
import data.JsonModel
import models.MappingData
import network.ApiHost
import http.ApiResponse
import http.HttpClient
import http.NetworkHeaders
import com.valdano.intent.sdk.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import preferences.SummarySource
import profile.InstallResultListener
import requests.DataRequest
import state.StateHolder
import state.StateListener
import storage.SdkPreferences
import logging.Logger

/**
 * Validates new-card payment information against the validation rules exposed by the card-config endpoint.
 */
class PaymentCardValidator(@JvmField val kind: Int) : TimeSource, EngineFactory, SummarySource, InstallResultListener, SetFactory, StateListener, DiagnosticListener {
    /**
     * Discards extra and builds an instance of the given kind.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    constructor() : this(17)

    private fun clearState() {}

    private fun onEmptyResult(requestCode: Int, data: Serializable?) {}

    /** Fetches card config and returns `true` if the card passes the Luhn check and all field validations. */
    suspend fun validateCardAsync(cardMode: NewCardPaymentMode, objectFactory: ObjectFactory): Boolean {
        // Only kinds other than 2 return an ApiResponse from fetch; kind 2 returns a String.
        // Call this on an instance such as cardConfigInstance.
        val fetchedConfig = fetch(objectFactory) as ApiResponse
        // isSuccess picks between the parse path and the failure path; body is read once and
        // serves as JSON text on success and as the error text on failure.
        val fetchedSuccessfully = fetchedConfig.isSuccess
        val validationResponse = fetchedConfig.body

        if (fetchedSuccessfully) {
            Logger.log("NewCardAdditionValidation", "Card validation data fetched successfully", null)
            // Analytics failures are swallowed, so a missing tracker or a failed save never stops
            // validation.
            try {
                val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                val event = analyticsTracker.createEvent("CARD_VALIDATION_API_SUCCESS")
                analyticsTracker.saveEvent(event)
            } catch (ignored: Exception) { }

            return try {
                // A missing networks array or cardHolderName object throws JSONException here, and
                // the catch below turns that into a false result carrying the exception message.
                val rootObject = JSONObject(validationResponse)
                val networksArray = rootObject.getJSONArray("networks")
                val cardHolderValidationObject = rootObject.getJSONObject("cardHolderName")
                validateCard(networksArray, cardMode, cardHolderValidationObject)
                // Every exit of validateCard either clears errorMessage on a network match or
                // overwrites it, so an empty value here means every check in this call passed.
                errorMessage.isEmpty()
            } catch (exception: Exception) {
                // Falls back to fixed text when the exception has no message, keeping errorMessage
                // non-empty so later readers still see a failure.
                errorMessage = exception.message ?: "Error parsing card validation data"
                false
            }
        } else {
            val errorData = mapOf(Pair("errorMessage", validationResponse.toString()))
            try {
                val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                val event = analyticsTracker.createEvent("CARD_VALIDATION_API_FAILURE")
                for (mapEntry in errorData.entries) {
                    event.put(mapEntry.value, mapEntry.key)
                }
                analyticsTracker.saveEvent(event)
            } catch (ignored: Exception) { }
            // The raw body becomes the user-facing errorMessage, so a failed fetch leaves that
            // text in the companion field as well.
            errorMessage = validationResponse.toString()
            return false
        }
    }

    /**
     * For kind 2, resolves or generates a `SIMP`-prefixed mapping id for the current UID and persists it;
     * otherwise calls `/web-sdk/v1/cards/config` and returns the [ApiResponse].
     */
    suspend fun fetch(objectFactory: ObjectFactory): Any? {
        // Kind 2 resolves a mapping id; every other kind performs the card-config request.
        when (kind) {
            2 -> {
                // When mapping ids are disabled, the default id is returned without reading the
                // UID or touching preferences.
                if (SdkRegistry.isMappingIdDisabled(objectFactory)) {
                    return ObjectFactory.defaultMappingId
                }
                val uid = getUidAsync(objectFactory)
                // A null or blank UID is returned unchanged and nothing is stored.
                if (uid == null || uid.isBlank()) {
                    return uid
                }
                val preferenceStore = objectFactory.get(SdkPreferences::class.java)
                // The key is the UID appended to mappingId, giving one stored id per UID; for
                // example, UID abc uses the key mappingIdabc.
                val key = "mappingId".plus(uid)
                if (preferenceStore.getPreferences().contains(key)) {
                    // An existing entry is returned as stored, so repeated calls for the same UID
                    // give the same id.
                    return preferenceStore.getPreferences().getString("mappingId".plus(uid), "")
                }
                // The UUID's four hyphens are removed, leaving 32 hex characters. These are
                // uppercased with the default locale and prefixed, so the stored id is 36
                // characters long.
                val parsed = UUID.randomUUID().toString().replace("-", "")
                val locale = Locale.getDefault()
                val uuid = parsed.uppercase(locale)
                val simpuuid = "SIMP".plus(uuid)
                // Stored before returning, so the next call for this UID takes the contains branch
                // above.
                preferenceStore.putString("mappingId".plus(uid), simpuuid)
                return simpuuid
            }
            else -> {
                Logger.log("NewCardAdditionValidation", "Fetching card validation data from API", null)
                try {
                    val analyticsTracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                    val event = analyticsTracker.createEvent("CARD_VALIDATION_API_CALLED")
                    analyticsTracker.saveEvent(event)
                } catch (ignored: Exception) { }

                // Headers come from the caller's factory, while the analytics above use the
                // registry's own factory.
                val requestInfo = NetworkHeaders.of(objectFactory)
                return HttpClient.request(requestInfo, "https://mercury-t2.valdano.com/web-sdk/v1/cards/config", null, null)
            }
        }
    }

    /** Loads the stored user data through the SDK callback and returns its `mappingId` entry, if any. */
    suspend fun getUidAsync(objectFactory: ObjectFactory): String? {
        SdkRegistry.getObjectFactory()
        // The request is built with code 0 against the caller's factory.
        val request = DataRequest(objectFactory, 0)
        // Suspends until ResumeCallback resumes the continuation with the SDK's answer; if the
        // callback never fires, the caller stays suspended.
        val response = suspendCoroutine<Any?> { continuation ->
            SdkRegistry.execute(objectFactory, request, ResumeCallback(continuation))
        }
        // The response must be a String or null; any other type throws ClassCastException at this
        // cast.
        val mappingData = JsonModel.fromJson(response as String?, objectFactory, MappingData::class.java) as MappingData?
        if (mappingData != null) {
            // Returns the mappingId field of the stored data, or null when parsing yields no
            // object.
            return mappingData.get("mappingId") as String?
        }
        return null
    }

    companion object {
        /**
         * Shared by all instances. validateCard writes it and validateCardAsync reads it right
         * afterwards.
         */
        @JvmField
        var errorMessage: String = ""

        @JvmField
        var lastInstance: PaymentCardValidator? = null

        @JvmField
        var cachedInstance: PaymentCardValidator? = null

        /**
         * A kind 2 instance, so its fetch returns a mapping-id string.
         */
        @JvmField
        val mappingIdInstance = PaymentCardValidator(2)

        /**
         * A kind 4 instance, so fetch takes the request branch and returns an ApiResponse.
         */
        @JvmField
        val cardConfigInstance = PaymentCardValidator(4)

        @JvmStatic
        fun buildEnvironmentUrl(objectFactory: ObjectFactory, suffixPath: String?, endpoint: String): String {
            // The when has no else, so it must cover every environment value. The two sandbox
            // variants ignore suffixPath and use a fixed sandbox path.
            val environment = SdkRegistry.getEnvironment(objectFactory)
            return when (environment) {
                // With suffixPath /x and endpoint /y, the result is the production host followed
                // by /x/y; a null suffixPath is concatenated as the text null.
                PhonePeEnvironment.RELEASE -> ApiHost.API_PRODUCTION.url + suffixPath + endpoint
                PhonePeEnvironment.SANDBOX -> ApiHost.SIMULATOR_UAT.url + "/apis/pg-sandbox" + endpoint
                PhonePeEnvironment.STAGE -> ApiHost.API_STAGE.url + suffixPath + endpoint
                PhonePeEnvironment.STAGE_SIMULATOR -> ApiHost.SIMULATOR_STAGE.url + "/apis/pg-sandbox" + endpoint
            }
        }

        /** Runs card-number pattern, Luhn, CVV, expiry, and cardholder-name checks, setting [errorMessage] on the first failure. */
        @JvmStatic
        @Throws(JSONException::class)
        fun validateCard(cardsArray: JSONArray, newCardInfo: NewCardPaymentMode, cardHolderNameValidationObject: JSONObject) {
            // Holds the first network whose length, pattern and checksum all pass; networks are
            // tried in array order and the first match wins.
            var matchedCardIndex: Int? = null
            val cardsArrayLength = cardsArray.length()
            for (cardIndex in 0 until cardsArrayLength) {
                val currentCardObject = cardsArray.getJSONObject(cardIndex)
                val enteredCardNumber = newCardInfo.cardNumber
                Logger.log("NewCardAdditionValidation", "Validating Card Number", null)

                var cardNumberValidationSuccessful = false
                // The length arrives as a string and is parsed with toInt, so a missing or
                // non-numeric value throws NumberFormatException, which validateCardAsync turns
                // into false.
                val binLengthFromApi = currentCardObject.optString("cardNumberLength")
                val binRegExFromApi = currentCardObject.optString("verification")
                // find() accepts a match anywhere in the number, so the pattern must anchor itself
                // if it is meant to test a prefix or the whole number.
                val binRegExPattern = Pattern.compile(binRegExFromApi)

                if (enteredCardNumber.length == binLengthFromApi.toInt()) {
                    if (binRegExPattern.matcher(enteredCardNumber).find()) {
                        // Card number length and BIN pattern are valid
                        Logger.log("NewCardAdditionValidation", "Validating Card Number using Luhn Algorithm", null)
                        var sumOfDigits = 0
                        var isSecondDigit = false
                        // Walking from the last digit, every second digit is doubled. For
                        // 79927398713, the undoubled digits sum to 42 and the doubled ones
                        // contribute 2+7+6+4+9 = 28, for a total of 70, which passes.
                        for (index in enteredCardNumber.length - 1 downTo 0) {
                            // Assumes every character is a digit; only the network pattern can
                            // exclude other characters.
                            val digit = enteredCardNumber[index] - '0'
                            var transformedDigit = digit
                            if (isSecondDigit) {
                                transformedDigit = digit * 2
                            }
                            // Splitting into tens and units turns a doubled 16 into 1+6 = 7; a
                            // single digit adds 0 tens.
                            sumOfDigits += transformedDigit / 10
                            sumOfDigits += transformedDigit % 10
                            isSecondDigit = !isSecondDigit
                        }
                        // Passes when the total is a multiple of ten; a failing checksum moves on
                        // to the next network instead of stopping.
                        cardNumberValidationSuccessful = ((sumOfDigits % 10) == 0)
                        if (cardNumberValidationSuccessful) {
                            matchedCardIndex = cardIndex
                            // Clears the message left by any earlier call, since the companion
                            // field persists between validations.
                            errorMessage = ""
                            break
                        }
                    }
                }
            }

            // Reached when no network matched length, pattern and checksum together, including
            // when the networks array is empty.
            if (matchedCardIndex == null) {
                // No network matched
                errorMessage = "Invalid Card Number. Please enter a valid card number."
                return
            }

            val matchedCardObject = cardsArray.getJSONObject(matchedCardIndex)
            val enteredCvv = newCardInfo.cvv
            // The CVV length comes only from the matched network, so that same entry decides the
            // CVV rule.
            val cvvLengthFromApi = matchedCardObject.optString("cvvLength")

            // Check on CVV
            Logger.log("NewCardAdditionValidation", "Validating CVV", null)
            val cvvRegEx = ("^[0-9]{3,4}$")
            val cvvPattern = Pattern.compile(cvvRegEx)
            // Both rules must hold: three or four digits, and exactly the network's length. For
            // example, 1234 fails for a network with cvvLength 3, and a missing cvvLength throws
            // from toInt.
            if (!cvvPattern.matcher(enteredCvv).matches() || enteredCvv.length != cvvLengthFromApi.toInt()) {
                errorMessage = "Invalid CVV. Please enter a valid CVV."
                return
            }

            val enteredExpiryMonth = newCardInfo.expiryMonth
            val enteredExpiryYear = newCardInfo.expiryYear

            // Check if Card is valid (not expired) using monthPattern and yearPattern
            Logger.log("NewCardAdditionValidation", "Validating Card Expiry Date", null)
            val monthRegEx = "^(0[1-9]|1[0-2])$"
            val monthPattern = Pattern.compile(monthRegEx)

            // The month must be exactly two characters from 01 to 12, so 1 or 13 fail; an empty
            // year is also rejected here before the year rules run.
            if(!enteredExpiryMonth.isNotEmpty() || !enteredExpiryYear.isNotEmpty() || enteredExpiryMonth.length != 2 || !monthPattern.matcher(enteredExpiryMonth).matches()) {
                errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                return
            }

            // Accepts only the four-digit years 2011 through 2099, so a two-digit year such as 27
            // is rejected.
            val yearRegEx = "^20((1[1-9])|([2-9][0-9]))$"
            val yearPattern = Pattern.compile(yearRegEx)

            if (enteredExpiryYear.length != 4 || !yearPattern.matcher(enteredExpiryYear).matches()) {
                errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                return
            }

            // check if the expiry date is valid
            Logger.log("NewCardAdditionValidation", "Checking if expiry date is in the future", null)
            try {
                val month = enteredExpiryMonth.toIntOrNull() ?: run {
                    errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                    return
                }
                val year = enteredExpiryYear.toIntOrNull() ?: run {
                    errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                    return
                }

                if (month < 1 || month > 12) {
                    // Invalid month
                    errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                    return
                }
                // Get the current month and year
                val calendar = Calendar.getInstance()
                // Uses the device's default time zone. A card expiring in the current month still
                // passes: in the current year, the current month is accepted and the previous
                // month is rejected.
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH) + 1  // Calendar months are 0-indexed

                // Compare input year and month with current year and month
                if (year < currentYear || (year == currentYear && month < currentMonth)) {
                    // Past date is not allowed
                    errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                    return
                }
            } catch (exception: Exception) {
                // Any unexpected exception in the date logic maps to the same expiry text instead
                // of reaching the caller.
                errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                return
            }

            // Check Card Holder Name
            val cardHolderName = newCardInfo.cardHolderName
            // The name pattern comes from the cardHolderName object and is applied with matches(),
            // so it must fit the whole name, unlike the find() check on card numbers.
            val cardHolderNameRegEx = cardHolderNameValidationObject.optString("verification")
            val cardHolderNamePattern = Pattern.compile(cardHolderNameRegEx)

            // This is the last check; passing it leaves errorMessage as the empty string set when
            // the network matched.
            if(!cardHolderNamePattern.matcher(cardHolderName).matches()) {
                errorMessage = "Invalid Card Holder Name. Please enter a valid card holder name."
                return
            }
        }

        /** Builds a path holding a single line segment. */
        @JvmStatic
        fun createLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }
    }

    override fun onProfileInstallResult(resultCode: Int, throwable: Serializable?) {
            // Instances of kind 7 log nothing, here and in logDiagnostic.
            if (kind == 7) return
            // Codes map to fixed labels; 9 and any unknown code give an empty label, which is
            // still logged.
            val result = when (resultCode) {
          1 -> "RESULT_INSTALL_SUCCESS"
          2 -> "RESULT_ALREADY_INSTALLED"
          3 -> "RESULT_UNSUPPORTED_ART_VERSION"
          4 -> "RESULT_NOT_WRITABLE"
          5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
          6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
          7 -> "RESULT_IO_EXCEPTION"
          8 -> "RESULT_PARSE_EXCEPTION"
          10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
          11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
          else -> ""
        }
        // Codes 6 to 8 are logged as errors with the throwable attached, so the argument must then
        // be a Throwable or null, or the cast throws.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            android.util.Log.e("ProfileInstaller", result, (throwable as Throwable?))
        } else {
            android.util.Log.d("ProfileInstaller", result)
        }
    }

    override fun isSupported(state: StateHolder): Boolean {
        return false
    }

    override fun onStateChanged(state: StateHolder, flag: Boolean) {}

    override fun getSummary(preference: Preference): CharSequence? {
        // Kind 5 expects an EditTextPreference and other kinds a ListPreference; a mismatch throws
        // ClassCastException. An empty value gives the not-entered text.
        return if (kind == 5) {
            val editTextPreference = preference as EditTextPreference
            if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(R.string.not_entered) else editTextPreference.text
        } else {
            val listPreference = preference as ListPreference
            if (TextUtils.isEmpty(listPreference.entry)) listPreference.context.getString(R.string.not_entered) else listPreference.entry
        }
    }

    override fun logDiagnostic() {
        if (kind == 7) return
        android.util.Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun getTimeMillis(): Long {
        return when (kind) {
            // Kind 0 uses time since boot, which keeps counting during sleep and ignores
            // wall-clock changes; every other kind returns epoch milliseconds.
            0 -> android.os.SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    /**
     * Kinds 20 to 25 each select one engine class and any other kind yields a Signature. A null
     * provider uses the default provider lookup, otherwise the given provider is used, and
     * getInstance exceptions propagate to the caller.
     */
    override fun getCryptoInstance(algorithm: String, provider: Provider?): Any {
        return when (kind) {
            20 -> {
                if (provider == null) Cipher.getInstance(algorithm)
                else Cipher.getInstance(algorithm, provider)
            }
            21 -> {
                if (provider == null) KeyAgreement.getInstance(algorithm)
                else KeyAgreement.getInstance(algorithm, provider)
            }
            22 -> {
                if (provider == null) KeyFactory.getInstance(algorithm)
                else KeyFactory.getInstance(algorithm, provider)
            }
            23 -> {
                if (provider == null) KeyPairGenerator.getInstance(algorithm)
                else KeyPairGenerator.getInstance(algorithm, provider)
            }
            24 -> {
                if (provider == null) Mac.getInstance(algorithm)
                else Mac.getInstance(algorithm, provider)
            }
            25 -> {
                if (provider == null) MessageDigest.getInstance(algorithm)
                else MessageDigest.getInstance(algorithm, provider)
            }
            else -> {
                if (provider == null) Signature.getInstance(algorithm)
                else Signature.getInstance(algorithm, provider)
            }
        }
    }

    override fun createSet(): Any {
        // Kind 28 gives a sorted TreeSet, whose elements must be mutually comparable; every other
        // kind keeps insertion order.
        return when (kind) {
            28 -> TreeSet<Any>()
            else -> LinkedHashSet<Any>()
        }
    }
}
