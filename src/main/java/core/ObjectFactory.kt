package core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.UUID

/**
 * The SDK's key/value store and instance provider. Both are process-wide, so the copy that an
 * activity unparcels sees what was put before it started.
 */
class ObjectFactory(context: Context?) : Parcelable {

    init {
        // A factory made with a context starts a new session: the previous session's values go.
        if (context != null) {
            appContext = context.applicationContext ?: context
            synchronized(values) { values.clear() }
            put(UUID.randomUUID().toString(), "sessionId")
        }
    }

    val context: Context
        get() = appContext ?: throw IllegalStateException("SDK init not called")

    val sessionId: String?
        get() = lookup("sessionId") as String?

    /** Stores [value] under [key]; a null value removes the key. */
    fun put(value: Any?, key: String) {
        synchronized(values) {
            if (value == null) values.remove(key) else values[key] = value
        }
    }

    fun lookup(key: String): Any? = synchronized(values) { values[key] }

    fun <T> get(cls: Class<T>): T = get(cls, null)

    /**
     * Returns the cached instance of [cls], or makes one with its no-argument constructor. An
     * [ObjectFactoryInitializationStrategy] gets this factory and [bundle], and is cached when it
     * says so.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(cls: Class<T>, bundle: InitializationBundle?): T {
        instanceCache.instances[cls]?.let { return it as T }
        val constructor = cls.getDeclaredConstructor()
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.initialize(this, bundle)
            if (instance.isCached()) {
                return (instanceCache.instances.putIfAbsent(cls, instance) ?: instance) as T
            }
        }
        return instance
    }

    /** The answer for a payment that ended with [status] and no response from the app. */
    fun createResponse(status: String) = result.PaymentRepository.findByStatus(status)

    override fun describeContents(): Int = 0

    // The store is process-wide, so a parcel carries nothing.
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    class InstanceCache {
        val instances = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()
    }

    companion object {
        /** The application context; null until init. */
        @JvmStatic
        var appContext: Context? = null

        /** The mapping id when mapping ids are switched off: none. */
        @JvmField
        val defaultMappingId: String? = null

        @JvmField
        val instanceCache = InstanceCache()

        private val values = HashMap<String, Any?>()

        @JvmField
        val CREATOR = object : Parcelable.Creator<ObjectFactory> {
            override fun createFromParcel(source: Parcel): ObjectFactory = ObjectFactory(null)
            override fun newArray(size: Int): Array<ObjectFactory?> = arrayOfNulls(size)
        }
    }
}
