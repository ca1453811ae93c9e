package network

import data.JsonModel
import org.json.JSONObject

/** The saved-instruments answer: "type", "intentUrl" or "instrumentList", and "paymentParams". */
class GetInstrumentsResponseNetwork : JsonModel() {
    /** The parsed "instrumentList"; null until read once. */
    var instruments: List<InstrumentNetwork>? = null

    /** The amounts and sub-entity to check with the app; empty when absent. */
    fun getPaymentParams(): JsonModel =
        fromJson((get<JSONObject?>("paymentParams") ?: JSONObject()).toString(), objectFactory, JsonModel::class.java)
}
