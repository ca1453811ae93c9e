package jsbridge

import android.webkit.JavascriptInterface
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationBundle
import core.ObjectFactory

/** The page's "NativeStore": values the page keeps for the session, in the factory's store. */
class DataStore : ObjectFactoryInitializationStrategy {
    private lateinit var objectFactory: ObjectFactory

    override fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCached(): Boolean = false

    /** A null value removes [key]. */
    @JavascriptInterface
    fun put(key: String, value: String?) = objectFactory.put(value, KEY_PREFIX + key)

    @JavascriptInterface
    fun get(key: String): String? = objectFactory.lookup(KEY_PREFIX + key) as String?

    private companion object {
        const val KEY_PREFIX = "NativeStore."
    }
}
