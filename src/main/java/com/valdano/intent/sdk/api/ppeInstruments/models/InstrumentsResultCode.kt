/*
 * SUCCESS and ten other codes, which cover setup, app state, network and response problems.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

/** The outcome of getUserInstruments, sent with onInstrumentsReady. */
@MerchantAPI
enum class InstrumentsResultCode {
    SUCCESS,
    SDK_INIT_NOT_CALLED,
    INVALID_TOKEN,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    NETWORK_UNAVAILABLE,
    OLD_APP,
    DUPLICATE_INTENT_LAUNCH,
    INVALID_API_RESPONSE,
    APP_COMM_FAILED,
    API_TIME_OUT
}
