/*
 * On run, switches to the main dispatcher and passes the stored hide reason to the link-button
 * hide callback, suspending until it returns.
 */
package ppe.instruments

import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LinkButtonHideLambda(private val reason: LinkButtonHideReason) {

    suspend fun run() {
        withContext(Dispatchers.Main) {
            LinkButtonHideCallbackLambda(reason).run()
        }
    }
}
