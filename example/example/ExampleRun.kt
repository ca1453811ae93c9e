package example

import testing.waitFor
import backend.PaymentBackend
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wallet.WalletApp

/**
 * Runs the example merchant app under Robolectric against the stand-ins, doing the host's part:
 * it starts the activities that are asked for and hands their results back. Prints the result.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() = PaymentBackend().start().use {
        val wallet = WalletApp.install()
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        merchant.pay("order-1", "order-token-1")

        val sdkStart = shadowOf(merchant).nextStartedActivityForResult
        val payment = Robolectric.buildActivity(B2bPgActivity::class.java, sdkStart.intent).setup().get()
        val walletStart = waitFor { shadowOf(payment).nextStartedActivityForResult }
        val (code, data) = wallet.pay(walletStart.intent)
        shadowOf(payment).receiveResult(walletStart.intent, code, data)
        waitFor { payment.isFinishing.takeIf { it } }
        shadowOf(merchant).receiveResult(sdkStart.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)

        println("Payment result: " + merchant.result)
    }
}
