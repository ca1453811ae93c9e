package requests

import core.AppCommMethod
import core.ObjectFactory

/** Asks the wallet app for the stored user data of kind [code]; the answer is a JSON string. */
class DataRequest(private val objectFactory: ObjectFactory, private val code: Int) : AppCommMethod<String?> {
    override fun run(objectFactory: ObjectFactory): String? = callApp(this.objectFactory, "fetchData", code.toString())
}
