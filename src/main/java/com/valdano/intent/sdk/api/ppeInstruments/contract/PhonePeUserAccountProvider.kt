package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/** Implemented by the merchant app; PhonePeUserAccount calls it in the lifecycle scope the merchant set. */
@MerchantAPI
interface PhonePeUserAccountProvider {
    fun onConsentGiven()

    fun showLinkButton()

    fun onInstrumentsReady(code: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?)

    fun hideLinkButton(hideReason: LinkButtonHideReason)
}
