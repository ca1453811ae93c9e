/*
 * prepareTransaction records the order id and reports TRANSACTION_STARTED as PG_PAY_V2 with flow
 * 0. getIntent packs the factory, a TransactionPayload and the target app into B2bPgActivity's
 * extras, which B2bPgViewModelFactory reads back. Both take the payment mode from the request's
 * JSON.
 */
package utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import constants.PaymentGatewayVersion
import core.ObjectFactory
import core.SdkRegistry
import model.TransactionPayload
import org.json.JSONObject

/** Starts a primitive request, whose requestJSON holds {"paymentMode": {"type": …, …}}. */
object TransactionIntentBuilder {
    /** A new init forgets the previous transaction's ids. */
    @JvmStatic
    fun initialize() {
        // Without this, a later transaction would still carry the earlier order and transaction
        // ids.
        SdkRegistry.getObjectFactory().put(null, "merchantOrderId")
        SdkRegistry.getObjectFactory().put(null, "transactionId")
    }

    @JvmStatic
    fun prepareTransaction(objectFactory: ObjectFactory, request: TransactionRequest) {
        IntentUtils.prepareIntent(
            objectFactory, request.orderId, request.targetAppPackageName, paymentMode(request).optString("type"),
            request.toString(), PaymentGatewayVersion.PG_PAY_V2, 0
        )
    }

    @JvmStatic
    fun getIntent(context: Context, objectFactory: ObjectFactory, request: TransactionRequest, showLoader: Boolean): Intent {
        val paymentMode = paymentMode(request)
        val bundle = Bundle().apply {
            putParcelable("data_factory", objectFactory)
            // For example, {"paymentMode": {"type": "CARD", "cardNumber": …}} gives the inner
            // object as its JSON and "CARD" as the mode name. A mode without "type" gives "".
            putSerializable("request", TransactionPayload(request.token, paymentMode.toString(), paymentMode.optString("type")))
            putString("openIntentWithApp", request.targetAppPackageName)
            putBoolean("show_loader_on_launch", showLoader)
        }
        // If a payment activity is already on top, this intent reuses it, and any activities above
        // it are cleared.
        return Intent(context, B2bPgActivity::class.java).putExtras(bundle)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * A missing or non-object "paymentMode" gives an empty object. A requestJSON that is not JSON
     * throws here.
     */
    private fun paymentMode(request: TransactionRequest) =
        JSONObject(request.requestJSON).optJSONObject("paymentMode") ?: JSONObject()
}
