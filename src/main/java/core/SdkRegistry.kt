package core

import com.valdano.intent.sdk.api.models.PhonePeEnvironment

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
}
