package result

import android.content.Intent

/** The answer an app gives back for a payment: its "response" text, such as "txnId=..&Status=SUCCESS". */
class TransactionResult(val message: String?) {
    fun asString(): String? = message

    override fun toString() = message.toString()

    companion object {
        /** Null when the result carries no response. */
        @JvmStatic
        fun fromIntent(data: Intent?): TransactionResult? =
            data?.getStringExtra("response")?.takeIf { it.isNotBlank() }?.let { TransactionResult(it) }
    }
}

/** The answers given for a payment that ended with a status but no response from the app. */
object PaymentRepository {
    fun findByStatus(status: String) = TransactionResult("Status=$status")
}
