package tasks

import com.valdano.intent.sdk.api.UserValidityStatus
import core.AppCommMethod
import core.ObjectFactory

/** Hands the phone number's hash to the wallet app, which says whether it is its user's. */
class SaveHashAction(private val objectFactory: ObjectFactory, private val phoneHash: String) : AppCommMethod<String> {
    override fun run(objectFactory: ObjectFactory): String =
        UserValidityStatus.getValidityStatus(callApp(this.objectFactory, "saveHash", phoneHash) == "true")
}
