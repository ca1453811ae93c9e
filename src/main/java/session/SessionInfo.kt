package session

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory
import org.json.JSONObject

/** The session a pay page runs in. */
class SessionInfo : ObjectFactoryInitializationStrategy {
    private lateinit var objectFactory: ObjectFactory

    override fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCached(): Boolean = false

    /** The session id, flow id and merchant id, as JSON. */
    fun contextData(): String? = JSONObject()
        .put("sessionId", objectFactory.sessionId)
        .put("flowId", objectFactory.lookup("flowId"))
        .put("merchantId", objectFactory.lookup("com.valdano.android.sdk.MerchantId"))
        .toString()
}
