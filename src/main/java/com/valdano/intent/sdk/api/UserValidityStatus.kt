/*
 * Turns a boolean check into the status strings VALID or INVALID for validity callbacks.
 */
package com.valdano.intent.sdk.api

object UserValidityStatus {
    const val VALID = "VALID"
    const val INVALID = "INVALID"

    @JvmStatic
    fun getValidityStatus(valid: Boolean): String = if (valid) VALID else INVALID
}
