/*
 * Holds an instruments result code with optional data and text, and on run delivers them to the
 * result callback on the main dispatcher, suspending until it finishes.
 */
package ppe.instruments

import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstrumentsResultLambda(
    private val code: InstrumentsResultCode,
    private val data: List<*>?,
    private val text: String?
) {

    suspend fun run() {
        withContext(Dispatchers.Main) {
            InstrumentsResultCallbackLambda(code, data, text).run()
        }
    }
}
