package ppe.instruments

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

/**
 * The provider callbacks without arguments: 0 sends onConsentGiven, 1 showLinkButton after the
 * consent screen, 2 showLinkButton after a consent answer.
 */
class MainThreadLambda(private val kind: Int) {
    fun run() {
        val provider = PhonePeUserAccount.phonePeUserAccountProvider
        if (kind == 0) provider?.onConsentGiven() else provider?.showLinkButton()
    }
}
