/*
 * Runs one payment for the activity. A saved answer is replayed as it is. Otherwise a card payment
 * is validated first, and the pay endpoint is called with the mode, its data and the target app.
 * Every outcome reaches the activity through apiResult, and the raw body is kept in response for a
 * later restore. The factory builds the view model from the extras that
 * TransactionIntentBuilder.getIntent puts.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.payment.cards.PaymentCardValidator
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import core.ObjectFactory
import http.HttpClient
import http.NetworkHeaders
import kotlinx.coroutines.launch
import model.ApiError
import model.ApiSuccess
import model.TransactionPayload
import org.json.JSONObject

/** Pays [paymentRequest] through the backend's pay endpoint, in the app [openIntentWithApp] if given. */
class B2bPgViewModel(
    objectFactory: ObjectFactory,
    val paymentRequest: TransactionPayload,
    private val openIntentWithApp: String?
) : B2bPgBaseViewModel(objectFactory) {

    init {
        // Starts as the merchant's chosen app. When parse reads an INTENT answer, it replaces this
        // with that answer's packageName.
        targetPackageName = openIntentWithApp
    }

    override fun startRequest(remoteData: String?, showLoaderOnLaunch: Boolean) {
        // Posted before the coroutine starts, so the loader can show while the card check and the
        // network call run.
        if (showLoaderOnLaunch) loader.postValue(true)
        scope.launch {
            // A replayed answer was already accepted once, so the card is not checked again.
            if (remoteData == null && !cardIsValid()) {
                // Carries the message of the validator's last failure, for example a failed config
                // fetch.
                apiResult.postValue(ApiSuccess(ApiError(PaymentCardValidator.errorMessage)))
                return@launch
            }
            // Status 0 means no HTTP answer came back. The body then holds the failure text and is
            // not parsed.
            val body = remoteData ?: pay().run {
                // an unreachable backend is an error, not an answer
                if (statusCode == 0) return@launch apiResult.postValue(ApiSuccess(ApiError(body)))
                body
            }
            // Stored before it is posted, so a restore that passes this body as remoteData gets
            // the same result.
            response = body
            apiResult.postValue(parse(body))
        }
    }

    /** A card is checked here unless the merchant validated it ("isExternalCardValidation"). */
    private suspend fun cardIsValid(): Boolean {
        // Non-card modes pass, and so do all modes when the merchant has set
        // "isExternalCardValidation".
        if (paymentRequest.paymentMode != B2bPgPaymentModeType.CARD.name ||
            objectFactory.lookup("isExternalCardValidation") != null
        ) return true
        // All five card fields must be present, since getString throws on a missing one.
        val card = JSONObject(paymentRequest.paymentModeJson)
        val mode = NewCardPaymentMode(
            card.getString("cardNumber"), card.getString("cvv"), card.getString("expiryMonth"),
            card.getString("expiryYear"), card.getString("cardHolderName")
        )
        // Suspends while the validator fetches the card config. A failed fetch counts as invalid.
        return PaymentCardValidator.cardConfigInstance.validateCardAsync(mode, objectFactory)
    }

    private suspend fun pay(): http.ApiResponse {
        // JSONObject.put with a null value drops the key. So unparseable mode data or a missing
        // target app leaves that field out.
        val body = JSONObject()
            .put("paymentMode", paymentRequest.paymentMode)
            .put("paymentModeData", runCatching { JSONObject(paymentRequest.paymentModeJson) }.getOrNull())
            .put("targetApp", openIntentWithApp)
        // In production this gives /apis/pg/payments/v2/sdk/pay; sandbox environments use
        // /apis/pg-sandbox instead.
        val url = PaymentCardValidator.buildEnvironmentUrl(objectFactory, "/apis/pg", "/payments/v2/sdk/pay")
        val headers = mapOf("Authorization" to "Bearer " + paymentRequest.token)
        return HttpClient.request(NetworkHeaders.of(objectFactory), url, body.toString(), headers)
    }
}

/** Makes the [B2bPgViewModel] for the launch [extras] that the merchant API puts. */
class B2bPgViewModelFactory(private val objectFactory: ObjectFactory, private val extras: Bundle?) :
    ViewModelProvider.Factory {
    /**
     * modelClass is not checked, so this factory only ever yields a B2bPgViewModel built from the
     * "request" and "openIntentWithApp" extras.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = B2bPgViewModel(
        objectFactory, extras?.getSerializable("request") as TransactionPayload, extras.getString("openIntentWithApp")
    ) as T
}
