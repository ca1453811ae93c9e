/*
 * Checks the analytics queue against a local backend. Each test saves events through the tracker,
 * runs batching passes, and then inspects the batches the backend received and the queue left in
 * storage. Every test starts a fresh session with a flow id and a token. Queued events are kept as
 * one string, joined by "@%#", under a single key of AnalyticsStorage.
 */
package analytics.events

import testing.newSession
import backend.PaymentBackend
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ObjectFactory
import http.HttpClient
import kotlinx.coroutines.runBlocking
import model.ConfigRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.AnalyticsStorage

@RunWith(RobolectricTestRunner::class)
class AnalyticsTrackerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, closed in
     * tearDown, and sees only its own requests.
     */
    private val backend = PaymentBackend().start()
    private lateinit var factory: ObjectFactory
    private lateinit var tracker: AnalyticsTracker

    @Before
    fun setUp() {
        factory = newSession()
        factory.put("flow-1", "flowId")
        factory.put("primer-token", "KEY_PRIMER_TOKEN")
        // one pass: the timer ends before the first delay does
        factory.get(ConfigRepository::class.java).store.getPreferences().edit()
            .putLong("event_batching_delay_ms", 300L).putLong("event_batching_timeout_ms", 100L).commit()
        tracker = factory.get(AnalyticsTracker::class.java)
    }

    @After
    fun tearDown() = backend.close()

    private fun save(count: Int) = repeat(count) { tracker.saveEvent(tracker.createEvent("EVENT_$it")) }

    /**
     * The queue as stored, or null once everything has been sent.
     */
    private fun queued() = factory.get(AnalyticsStorage::class.java).getPreferences().getString("1bca992e", null)

    @Test
    fun savedEventsGoOutInOneBatchAndTheRestStayQueued() {
        // Eight events against a batch of six: the pass sends events 0 to 5 and leaves 6 and 7
        // queued.
        save(8)
        runBlocking { tracker.runEventBatching() }

        val batches = backend.eventBatches()
        assertEquals(1, batches.size)
        assertEquals(6, batches[0].length())
        val first = batches[0].getJSONObject(0)
        assertEquals("EVENT_0", first.getString("eventName"))
        val data = first.getJSONObject("eventData")
        assertEquals("flow-1", data.getString("flowId"))
        // The session id goes out without its dashes.
        assertEquals(factory.sessionId!!.replace("-", ""), data.getString("sessionId"))
        // The counter rises by one per saved event, so the sixth event's counter is the first
        // one's plus five.
        assertEquals(data.getLong("sdkEventCounter") + 5, batches[0].getJSONObject(5).getJSONObject("eventData").getLong("sdkEventCounter"))
        val rest = queued()!!.split("@%#")
        assertEquals(listOf("EVENT_6", "EVENT_7"), rest.map { org.json.JSONObject(it).getString("eventName") })
    }

    @Test
    fun aQueueSmallerThanTheBatchIsSentWholeToTheMerchantsEnvironment() {
        // A sandbox environment moves the upload to the /apis/pg-sandbox path.
        factory.put(PhonePeEnvironment.SANDBOX, "merchantSdkEnv")
        save(3)
        runBlocking { tracker.runEventBatching() }

        assertEquals(3, backend.eventBatches().single().length())
        assertEquals("/apis/pg-sandbox/sdk/v1/events", backend.requests.single().path)
        // A queue that is sent whole leaves no key behind.
        assertNull(queued())
    }

    @Test
    fun aSyncAfterAPassWithBatchingOffUploadsTheQueue() {
        save(2)
        fun batching(on: Boolean) = factory.get(ConfigRepository::class.java).store.getPreferences().edit()
            .putBoolean("event_batching_enabled", on).commit()
        // The pass with batching off must keep both events, so the next pass sends them in one
        // batch.
        batching(false)
        runBlocking { tracker.runEventBatching() }
        batching(true)
        runBlocking { tracker.runEventBatching() }

        assertEquals(2, backend.eventBatches().single().length())
    }

    @Test
    fun aBatchThatIsNotTakenStaysQueued() {
        save(2)
        // The base URL is read before close and put back, so the pass still targets the closed
        // backend and its send fails.
        val url = System.getProperty(HttpClient.BASE_URL_PROPERTY)
        backend.close()
        System.setProperty(HttpClient.BASE_URL_PROPERTY, url)
        runBlocking { tracker.runEventBatching() }

        assertEquals(2, queued()!!.split("@%#").size)
    }

    @Test
    fun eventsAreDroppedWhenBatchingIsOff() {
        save(1)
        // With ingestion off, later saves are dropped and only the event queued before stays.
        factory.get(ConfigRepository::class.java).store.getPreferences().edit()
            .putBoolean("event_batching_event_ingestion_enabled", false).commit()
        save(2)

        assertEquals(1, queued()!!.split("@%#").size)
    }

    @Test
    fun anEmptyQueueSendsNothing() {
        // With nothing queued, no request is made at all.
        runBlocking { tracker.runEventBatching() }

        assertTrue(backend.requests.isEmpty())
    }
}
