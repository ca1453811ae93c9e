package testing

import core.ObjectFactory
import core.SdkRegistry
import org.robolectric.RuntimeEnvironment

/** Starts a new SDK session as init does: a new active factory and no cached instances. */
fun newSession(): ObjectFactory = ObjectFactory(RuntimeEnvironment.getApplication()).also {
    SdkRegistry.activeObjectFactory = it
    ObjectFactory.instanceCache.instances.clear()
}
