/*
 * Fetches the merchant config with a bodyless GET and copies its typed values into the
 * ConfigRepository preferences, which other SDK code reads, such as isMappingIdDisabled.
 */
package com.valdano.intent.sdk.api

import app.payment.cards.PaymentCardValidator
import core.SdkRegistry
import http.HttpClient
import http.NetworkHeaders
import logging.Logger
import model.ConfigRepository
import org.json.JSONException
import org.json.JSONObject

/** Fetches the merchant's remote SDK config into ConfigRepository. */
class SdkConfigSync {
    suspend fun syncConfig() {
        val factory = SdkRegistry.getObjectFactory()
        // A null body makes HttpClient send a GET; the merchant id header is empty when init
        // stored no id.
        val response = HttpClient.request(
            NetworkHeaders.of(factory),
            PaymentCardValidator.buildEnvironmentUrl(factory, "/apis/pg", "/sdk/v1/config"),
            null,
            mapOf("X-MERCHANT-ID" to (factory.lookup("com.valdano.android.sdk.MerchantId") as String? ?: ""))
        )
        // Any failure, including an IO error that HttpClient reports as status 0, leaves the
        // stored config as it was.
        if (!response.isSuccess) {
            Logger.log("SdkConfigSync", "config sync failed: ${response.body}", null)
            return
        }
        try {
            // A null body becomes an empty string, which fails to parse and lands in the catch.
            val config = JSONObject(response.body ?: "")
            val editor = factory.get(ConfigRepository::class.java).store.getPreferences().edit()
            // Only the booleans, ints and longs sections are read; a value of the wrong type
            // throws before apply, so none of the edits are written.
            config.optJSONObject("booleans")?.let { values -> values.keys().forEach { editor.putBoolean(it, values.getBoolean(it)) } }
            config.optJSONObject("ints")?.let { values -> values.keys().forEach { editor.putInt(it, values.getInt(it)) } }
            config.optJSONObject("longs")?.let { values -> values.keys().forEach { editor.putLong(it, values.getLong(it)) } }
            editor.apply()
        } catch (e: JSONException) {
            Logger.log("SdkConfigSync", "unreadable config", e)
        }
    }
}
