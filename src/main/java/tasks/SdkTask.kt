package tasks

import core.AppCommMethod
import core.ObjectFactory

/** Asks the wallet app a yes/no question: 0 whether the user has a UPI account, 1 whether to show the wallet. */
class SdkTask(private val objectFactory: ObjectFactory, private val type: Int) : AppCommMethod<Boolean> {
    override fun run(objectFactory: ObjectFactory): Boolean =
        callApp(this.objectFactory, if (type == 0) "isRegistered" else "shouldShow", null) == "true"
}
