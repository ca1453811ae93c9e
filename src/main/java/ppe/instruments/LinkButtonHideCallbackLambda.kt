package ppe.instruments

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/** Sends hideLinkButton to the provider, if one is set. */
class LinkButtonHideCallbackLambda(private val reason: LinkButtonHideReason) {
    fun run() {
        PhonePeUserAccount.phonePeUserAccountProvider?.hideLinkButton(reason)
    }
}
