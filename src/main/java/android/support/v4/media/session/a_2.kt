package android.support.v4.media.session

import core.ObjectFactory

object a_2 {
    /** The headers that every request carries: those set with setHeaders outside RELEASE. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun d(objectFactory: ObjectFactory): Map<String, String> =
        objectFactory.lookup("FEATURE_ENV_NETWORK_HEADERS") as Map<String, String>? ?: emptyMap()
}
