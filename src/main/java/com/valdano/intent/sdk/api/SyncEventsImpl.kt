package com.valdano.intent.sdk.api

import core.SdkRegistry

/** Uploads the queued analytics events. */
class SyncEventsImpl {
    suspend fun syncEvents() = SdkRegistry.consumePrimerToken()
}
