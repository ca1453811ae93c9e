/*
 * Queues analytics events as JSON strings joined by "@%#" under one preferences key, and
 * periodically sends them in fixed-size batches. saveEvent stamps each event with shared fields
 * and a global counter, then appends it to the stored string. runEventBatching loops until a timer
 * ends it, and on each pass with network it calls sendBatch. sendBatch takes the stored string,
 * sends up to batchSize events and writes the rest back. The objectFactory must be set through the
 * initializer before any other method is called.
 */
package analytics.events

import core.InitializationBundle
import core.ObjectFactory
import core.SdkRegistry
import logging.Logger
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import model.AnalyticsEvent
import model.ConfigRepository
import model.JsonUtil
import storage.AnalyticsStorage
import network.EventSender
import app.webview.TaskRunnable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject

class AnalyticsTracker : ObjectFactoryInitializationStrategy {
    /**
     * Set by the initializer; every other method reads it, so calling them earlier throws.
     */
    lateinit var objectFactory: ObjectFactory

    override fun initialize(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCached(): Boolean {
        return true
    }


    /**
     * Example with batchSize 6 and eight stored events e1..e8: e1..e6 fill the array, the loop
     * appends "e7@%#", then e8 is appended, and "e7@%#e8" is written back. With four events the
     * array has four slots and all four are sent.
     */
    private suspend fun sendBatch(analyticsStorage: AnalyticsStorage, batchSize: Int) {
        val events = analyticsStorage.getPreferences().getString("1bca992e", null)
        if (events.isNullOrBlank()) {
            Logger.log("EventIng", "no event to sync", null)
            return
        }
        // Clears every entry in this preferences store, not only the event key, before any
        // sending; a batch that is not taken is queued again after the send.
        analyticsStorage.getPreferences().edit().clear().commit()
        val splitEvent = events.split("@%#")
        val eventToSend = Array(splitEvent.size.coerceAtMost(batchSize)) { "" }
        var batchStringSize = 0
        if (splitEvent.size >= batchSize) {
            repeat(batchSize) { eventToSend[it] = splitEvent[it] }

            StringBuilder().apply {
                // schedule residuals in store
                for (i in batchSize until splitEvent.size - 1) {
                    this.append(splitEvent[i])
                    this.append("@%#")
                    batchStringSize++
                }
                if (splitEvent.size > batchSize) {
                    this.append(splitEvent[splitEvent.size - 1])
                    batchStringSize++
                }
                if (this.isNotEmpty()) {
                    rescheduleEvents(this.toString(), analyticsStorage)
                }
            }
        } else {
            if (splitEvent.isNotEmpty()) {
                Logger.log("EventIng", "submitting smaller batch of size ${splitEvent.size}", null)
                // since we have less events than required, copy what we have in the array to send
                splitEvent.forEachIndexed { index, s ->
                    eventToSend[index] = s
                }
            }
        }
        var sent = false
        try {
            sent = EventSender.send(
                objectFactory,
                SdkRegistry.getObjectFactory().lookup("KEY_PRIMER_TOKEN") as String? ?: "",
                eventToSend
            ).isSuccess
        } finally {
            if (!sent) rescheduleEvents(eventToSend.joinToString("@%#"), analyticsStorage)
        }
    }

    /**
     * If events were saved after the clear in sendBatch, the leftovers are appended after them;
     * otherwise they become the whole stored value.
     */
    private fun rescheduleEvents(
        batchedString: String,
        analyticsStorage: AnalyticsStorage,
    ) {
        analyticsStorage.getPreferences().getString("1bca992e", null)
            ?.let {
                analyticsStorage.putString(
                    "1bca992e",
                    "$it@%#$batchedString"
                )
            }
            ?: run {
                analyticsStorage.putString("1bca992e", batchedString)
            }
    }

    suspend fun runEventBatching() {
        // isRunning lives in the companion object, so only one batching loop runs across all
        // tracker instances.
        if (isRunning) {
            Logger.log("EventIng", "event job is already running, ignoring", null)
            return
        }
        isRunning = true

        val analyticsStorage = objectFactory.get(AnalyticsStorage::class.java)

        val executor = Executors.newSingleThreadScheduledExecutor()

        val configRepository = objectFactory.get(ConfigRepository::class.java)
        if (!configRepository.store.getPreferences().getBoolean("event_batching_enabled", true)) {
            Logger.log("EventIng", "event batching not enabled", null)
            isRunning = false
            return
        }

        // With the defaults, a pass runs every 15000 ms until the 600000 ms timeout, which is
        // about 40 passes.
        val delayMs = configRepository.store.getPreferences().getLong("event_batching_delay_ms", 15000L)
        val maxEventBatchTime = configRepository.store.getPreferences().getLong(
            "event_batching_timeout_ms", 600000L
        )
        val batchSize =
            configRepository.store.getPreferences()
                .getInt("event_batching_batch_size_int", 6)

        // A Ref.BooleanRef lets the executor's Runnable change the flag that the suspending loop
        // reads.
        val keep = Ref.BooleanRef()
        keep.element = true
        // The timer, not the loop, ends the run: once maxEventBatchTime passes, the flag goes
        // false and the loop exits after its current delay.
        executor.schedule(TaskRunnable(6, keep, executor), maxEventBatchTime, TimeUnit.MILLISECONDS)
        try {
            while (keep.element) {

                // only attempt to send events if we have any connectivity
                val cm =
                    objectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cm.activeNetworkInfo
                if (netInfo != null && netInfo.isConnectedOrConnecting) {
                    Logger.log("EventIng", "submitting event batch", null)
                    sendBatch(analyticsStorage, batchSize)
                } else {
                    Logger.log("EventIng", "network not available for event ingestion", null)
                }
                // Waits even after a failed connectivity check, so an offline device is polled
                // every delayMs and not in a tight loop.
                delay(delayMs)
            }
        } catch (e: Exception) {
            Logger.log("EventIng", "caught error in event ingestion", e)
        } finally {
            Logger.log("EventIng", "event sync can now happen again", null)
            // Any exception ends the loop, and this reset lets a later call start a new run.
            isRunning = false
        }
    }

    /**
     * The context name is stored under "eventName".
     */
    fun createEvent(contextName: String): AnalyticsEvent {
        val event = objectFactory.get(AnalyticsEvent::class.java)
        event.put(contextName, "eventName")
        return event
    }

    /**
     * Each of the four lookups is added to eventData only when it is non-null; sessionId is stored
     * with its dashes removed, or as an empty string.
     */
    private fun addCommonFields(event: AnalyticsEvent) {
        objectFactory.lookup("transactionId")?.let {
            JsonUtil.addField(
                event.get("eventData") as JSONObject, event.eventDataRoot,
                "transactionId", it
            )
        }
        objectFactory.lookup("merchantOrderId")?.let {
            JsonUtil.addField(
                event.get("eventData") as JSONObject, event.eventDataRoot,
                "merchantOrderId", it
            )
        }
        objectFactory.lookup("merchantUserId")?.let {
            JsonUtil.addField(
                event.get("eventData") as JSONObject, event.eventDataRoot,
                "merchantUserId", it
            )
        }
        objectFactory.lookup("flowId")?.let {
            JsonUtil.addField(
                event.get("eventData") as JSONObject, event.eventDataRoot,
                "flowId", it
            )
        }
        event.putValue(objectFactory.sessionId?.replace("-", "") ?: "", "sessionId")
        // The counter is shared by all instances and rises once for every event that is saved.
        event.putValue(eventCounter.getAndIncrement(), "sdkEventCounter")
    }

    fun saveEvent(event: AnalyticsEvent) {
        try {
            val objectFactory = SdkRegistry.getObjectFactory()
            // When batching is off, the event is dropped without common fields being added.
            if (isBatchingEnabled()) {
                addCommonFields(event)
                val eventStr = event.toJson()
                Logger.log("EventIng", "new event to save= $eventStr", null)
                val analyticsStorage =
                    objectFactory.get(AnalyticsStorage::class.java)
                analyticsStorage.getPreferences()
                    .getString("1bca992e", null)
                    ?.let {
                        // Appends with the same separator that sendBatch splits on, keeping events
                        // in the order they were saved.
                        analyticsStorage.putString(
                            "1bca992e",
                            "$it@%#$eventStr"
                        )
                    }
                    ?: analyticsStorage.putString("1bca992e", eventStr)
            }
        } catch (e: Exception) {
            Logger.log("EventIng", "exception while saving event", e)
        }
    }

    private fun isBatchingEnabled(): Boolean {
        val configRepository = objectFactory.get(ConfigRepository::class.java)

        // Both flags default to true; a null repository counts as disabled.
        return configRepository?.let {
            (it.store.getPreferences().getBoolean("event_batching_enabled", true) &&
                    it.store.getPreferences()
                        .getBoolean("event_batching_event_ingestion_enabled", true))
        } ?: false
    }

    companion object {
        val eventCounter = AtomicLong()
        private var isRunning = false
    }
}
