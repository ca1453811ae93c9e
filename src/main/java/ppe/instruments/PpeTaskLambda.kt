/*
 * Runs one SDK task chosen by an integer code: the saved-instruments fetch, one of three
 * main-thread actions, a size check on locally cached analytics events, or an event sync. The
 * fetch reads the mapping id, calls the instruments API through the shared user-account object,
 * hands the parsed response to its handler and records start and result analytics events.
 * Analytics failures are swallowed, so they never stop the fetch or the check.
 */
package ppe.instruments

import network.GetInstrumentsResponseNetwork
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import analytics.events.AnalyticsTracker
import core.SdkRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ConfigRepository
import data.JsonModel
import app.payment.cards.PaymentCardValidator
import storage.AnalyticsStorage
import logging.Logger

class PpeTaskLambda(private val taskType: Int) {

    suspend fun run() {
        // Codes 0 and 1 run the same fetch, 0 on the caller's dispatcher and 1 on IO; 2 to 4 map
        // to main-thread actions 0 to 2; any other value, negatives included, syncs events.
        when (taskType) {
            0 -> savedInstrumentsFlow()
            1 -> withContext(Dispatchers.IO) { savedInstrumentsFlow() }
            2 -> withContext(Dispatchers.Main) { MainThreadLambda(0).run() }
            3 -> withContext(Dispatchers.Main) { MainThreadLambda(1).run() }
            4 -> withContext(Dispatchers.Main) { MainThreadLambda(2).run() }
            5 -> checkLocalEventSize()
            else -> syncEvents()
        }
    }

    private suspend fun savedInstrumentsFlow() {
        val factory = PhonePeUserAccount.objectFactory
        val mappingId = PaymentCardValidator.mappingIdInstance.fetch(factory) as String?

        if (mappingId.isNullOrBlank()) {
            PhonePeUserAccount.sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED)
            return
        }

        try {
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            tracker.saveEvent(tracker.createEvent("SAVED_INSTRUMENTS_API_CALL_STARTED"))
        } catch (e: Exception) {
        }

        val apiResponse = PhonePeUserAccount.startGetInstrumentsApiCall(mappingId)
        // A null response is treated as a timeout: the callback gets API_TIME_OUT and the status
        // is FAILED; otherwise the status is whatever the handler returns.
        val result = if (apiResponse != null) {
            Logger.log("PhonePeUserAccount", "reading response", null)
            val objectFactory = PhonePeUserAccount.objectFactory
            val responseBody = JsonModel.fromJson(
                apiResponse.body,
                objectFactory,
                GetInstrumentsResponseNetwork::class.java
            )
            PhonePeUserAccount.handleApiResponse(responseBody, apiResponse)
        } else {
            Logger.log("PhonePeUserAccount", "api timeout", null)
            PhonePeUserAccount.sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT)
            "FAILED"
        }

        (result ?: "").let { status ->
            val attributes = mapOf("status" to status)
            // A null status from the handler is recorded as an empty string; event.put takes the
            // value first and the key second.
            try {
                val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                val event = tracker.createEvent("SAVED_INSTRUMENTS_API_CALL_RESULT")
                attributes.forEach { (key, value) ->
                    event.put(value, key)
                }
                tracker.saveEvent(event)
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun checkLocalEventSize() {
        // Waits for SDK initialization so the registry's factory can supply the storage objects
        // read below.
        SdkRegistry.awaitInitialization()
        try {
            val container = SdkRegistry.getObjectFactory().get(AnalyticsStorage::class.java)
            val localCache = container.getPreferences().getString(
                "1bca992e",
                null
            )
            if (!localCache.isNullOrBlank()) {
                val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                val factory = tracker.objectFactory

                val eventConfigReader = factory.get(ConfigRepository::class.java).store.getPreferences()
                val maxLocalEvents = eventConfigReader.getLong(
                    "event_local_event_size_limit",
                    100L
                )
                // count stored events by their "@%#" separators
                var count = 1
                var index = 0
                // Count starts at one because n separators divide n+1 events; for "a@%#b@%#c" the
                // loop finds separators at 1 and 5 and ends with count 3. Adding three skips past
                // the matched separator.
                while (index != -1) {
                    index = localCache.indexOf("@%#", index)
                    if (index != -1) {
                        count++
                        index += 3
                    }
                }
                // Above the configured limit (default 100), the whole analytics preferences file
                // is cleared, not just the cached-events key, and commit writes it synchronously
                // before the flush event is saved.
                if (count > maxLocalEvents) {
                    Logger.log("PpeInternal", "flushing all events", null)
                    SdkRegistry.getObjectFactory().get(AnalyticsStorage::class.java).getPreferences().edit().clear()
                        .commit()
                    try {
                        val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
                        tracker.saveEvent(tracker.createEvent("SDK_EVENTS_FLUSHED"))
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while reading or clearing is only logged, so the task returns normally.
            Logger.log("PpeInternal", "failure while checking local event size limit", e)
        }
    }

    private suspend fun syncEvents() {
        try {
            Logger.log("PpeInternal", "syncing events", null)
            val tracker = SdkRegistry.getObjectFactory().get(AnalyticsTracker::class.java)
            // Batching failures are logged and swallowed; nothing is rethrown to the caller.
            tracker.runEventBatching()
        } catch (e: Exception) {
            Logger.log("PpeInternal", "failure in event api", e)
        }
    }
}
