package appcomm

import core.AppCommMethod
import core.ObjectFactory
import org.json.JSONObject

/**
 * Asks the wallet app whether a one-click payment of [amount] for [subEntityId] is possible. Its
 * answer is JSON whose "response" is a bit mask; null when the app could not be reached.
 */
class OneClickPaymentCheckAppCommMethod(
    objectFactory: ObjectFactory,
    private val subEntityId: String,
    private val amount: Long
) : AppCommMethod<String?> {
    override fun run(objectFactory: ObjectFactory): String? =
        callApp(objectFactory, "isOneClickPaymentPossible", JSONObject().put("subEntityId", subEntityId).put("amount", amount).toString())
}
