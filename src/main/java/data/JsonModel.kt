package data

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory
import org.json.JSONException
import org.json.JSONObject

/** A model backed by a JSON object. */
open class JsonModel : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory

    protected var json = JSONObject()

    override fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    // Every model the factory makes is a new one.
    override fun isCached(): Boolean = false

    /** A null value removes the key. */
    fun put(value: Any?, key: String) {
        json.put(key, value)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = (if (json.isNull(key)) null else json.opt(key)) as T

    fun toJson(): String = json.toString()

    companion object {
        /** Parses [json] into a new [cls]; null or invalid JSON gives null. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> fromJson(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T {
            val parsed = try {
                JSONObject(json ?: return null as T)
            } catch (e: JSONException) {
                return null as T
            }
            return objectFactory.get(cls).also { (it as JsonModel).json = parsed }
        }
    }
}
