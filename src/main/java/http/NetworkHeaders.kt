package http

import core.ObjectFactory

object NetworkHeaders {
    /** The headers that every request carries: those set with setHeaders outside RELEASE. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun of(objectFactory: ObjectFactory): Map<String, String> =
        objectFactory.lookup("FEATURE_ENV_NETWORK_HEADERS") as Map<String, String>? ?: emptyMap()
}
