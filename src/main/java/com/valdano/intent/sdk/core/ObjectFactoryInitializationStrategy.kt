package com.valdano.intent.sdk.core

import core.InitializationBundle
import core.ObjectFactory

/** An instance that ObjectFactory.get hands itself to after making it. */
interface ObjectFactoryInitializationStrategy {
    /** Receives the factory that made this instance and its arguments. */
    fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?)

    /** Whether the factory caches this instance. */
    fun isCached(): Boolean
}
