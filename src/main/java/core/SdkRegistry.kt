package core

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ConfigRepository

/** The SDK's process-wide registry: the factory that init made active. */
object SdkRegistry {
    @JvmStatic
    var activeObjectFactory: ObjectFactory? = null

    @JvmStatic
    fun getObjectFactory(): ObjectFactory =
        activeObjectFactory ?: ObjectFactory(null).also { activeObjectFactory = it }

    @JvmStatic
    fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment =
        objectFactory.lookup("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE

    /** Mapping ids are on unless the remote config switches them off. */
    @JvmStatic
    fun isMappingIdDisabled(objectFactory: ObjectFactory): Boolean =
        !objectFactory.get(ConfigRepository::class.java).store.getPreferences()
            .getBoolean("sdk_config_is_mapping_id_enabled", true)

    /** Runs [task] on the IO dispatcher and hands its result to [callback], once. */
    @JvmStatic
    fun <T> execute(objectFactory: ObjectFactory, task: AppCommMethod<T>, callback: (T) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch { callback(task.run(objectFactory)) }
    }
}
