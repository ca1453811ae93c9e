/*
 * Describes one payment instrument for display, with titles, logos, availability, priority and
 * optional codes; every field is read-only.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

@MerchantAPI
class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val isAvailable: Boolean,
    val priority: Int,
    val networkLogoUrl: String?,
    val bankCode: String?,
    val id: String?,
    val metaInfo: Any?,
    val subType: String?
) {
    /**
     * Returns a new Instrument instead of changing this one, copying every other field as is,
     * including the metaInfo reference.
     */
    fun updateAvailability(isAvailable: Boolean): Instrument {
        return Instrument(
            type = type,
            title = title,
            subTitle = subTitle,
            logoUrl = logoUrl,
            isAvailable = isAvailable,
            priority = priority,
            networkLogoUrl = networkLogoUrl,
            bankCode = bankCode,
            id = this.id,
            metaInfo = metaInfo,
            subType = subType
        )
    }
}
