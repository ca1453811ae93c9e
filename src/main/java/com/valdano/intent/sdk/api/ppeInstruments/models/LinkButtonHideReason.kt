package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

/** Why the merchant should hide the link button, sent with hideLinkButton. */
@MerchantAPI
enum class LinkButtonHideReason {
    INVALID_CONSENT_URL,
    PPE_APP_NOT_FOUND_TO_HANDLE_INTENT,
    CONSENT_LIMIT_BREACHED,
    CONSENT_GRANTED
}
