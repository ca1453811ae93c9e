/*
 * Receives a validity status string, such as UserValidityStatus's VALID or INVALID.
 */
package com.valdano.intent.sdk.api

fun interface UserValidityCallback {
    fun onResponse(status: String)
}
