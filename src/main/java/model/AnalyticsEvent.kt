package model

import data.JsonModel
import org.json.JSONObject

/** One analytics event: its name and parameters at the top level, the common fields in "eventData". */
class AnalyticsEvent : JsonModel() {
    val eventDataRoot: JSONObject
        get() = json

    init {
        put(JSONObject(), "eventData")
    }

    fun putValue(value: Any?, key: String) {
        JsonUtil.addField(get("eventData"), eventDataRoot, key, value)
    }
}
