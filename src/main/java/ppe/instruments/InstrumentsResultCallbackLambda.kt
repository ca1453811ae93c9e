/*
 * Forwards a result code, a list and a text to the provider's onInstrumentsReady. The call is
 * skipped while no provider is set.
 */
package ppe.instruments

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode

/** Sends onInstrumentsReady to the provider, if one is set. */
class InstrumentsResultCallbackLambda(
    private val code: InstrumentsResultCode,
    private val data: List<*>?,
    private val text: String?
) {
    @Suppress("UNCHECKED_CAST")
    fun run() {
        // The list is handed over as given, and a null list stays null.
        PhonePeUserAccount.phonePeUserAccountProvider?.onInstrumentsReady(code, data as List<Instrument>?, text)
    }
}
