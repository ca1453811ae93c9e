package com.valdano.intent.sdk.api

/** An installed app that takes UPI payments. */
class UPIApplicationInfo(val packageName: String, val applicationName: String, val version: Long) {
    override fun toString(): String = "$applicationName ($packageName, $version)"
}
