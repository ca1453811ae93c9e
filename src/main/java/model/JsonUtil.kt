package model

import org.json.JSONObject

object JsonUtil {
    /** Puts the field into [target] and [target] back under "eventData" of [root]. */
    @JvmStatic
    fun addField(target: JSONObject, root: JSONObject, key: String, value: Any?) {
        target.put(key, value)
        root.put("eventData", target)
    }
}
