package example

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode

/** An example merchant app: it sets the SDK up, starts a payment and reads its result. */
class MerchantActivity : AppCompatActivity() {
    var result: String? = null

    private val payment = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result = if (it.resultCode == RESULT_OK) "paid: " + it.data?.getStringExtra("key_txn_result")
        else "not paid: " + it.data?.getStringExtra("key_error_code")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PhonePeKt.init(this, "MERCHANT1", "flow-1", PhonePeEnvironment.SANDBOX)
    }

    /** [token] is the order token that the merchant's server got for [orderId]. */
    fun pay(orderId: String, token: String) {
        PhonePeKt.startTransaction(this, TransactionRequest(orderId, token, PpeIntentPaymentMode()), payment)
    }
}
