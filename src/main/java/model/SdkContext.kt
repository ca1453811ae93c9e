package model

import core.ObjectFactory
import org.json.JSONObject

/** Tells the backend which app and platform the call comes from. */
class SdkContext {
    val value: Any? = JSONObject().put("platform", "ANDROID").put("merchantAppId", ObjectFactory.appContext?.packageName)
}
