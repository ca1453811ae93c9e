/*
 * Callback taking a single boolean answer, show, through onResponse.
 */
package com.valdano.intent.sdk.api

fun interface ShowPhonePeCallback {
    fun onResponse(show: Boolean)
}
