/*
 * Runs TaskRunnable against real Android, Firebase, WebView-plugin and job objects under
 * Robolectric, along with a few small executor and main-thread helpers. Most tests choose a
 * TaskRunnable case with a leading integer plus its arguments, run it once, then check the
 * targets' state or the shared seen list. Deliveries posted to the main looper stay pending until
 * idle() runs them, so those tests assert an empty list first and the full list only after idling.
 */
package app.webview

import android.app.job.JobParameters
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import coordinator.JobCoordinator
import executor.SequentialExecutor
import fonts.TypefaceReceiver
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.util.concurrent.Executors
import jobs.JobEntry
import jobs.JobHandle
import jobs.JobState
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.PendingResult
import plugin.PluginChannel
import replies.ReplySender

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    /**
     * Every callback under test appends here, so assertions check both what arrived and in what
     * order. JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private val seen = mutableListOf<Any?>()

    /**
     * Runs every task queued on the main looper so far; posted deliveries do not run before this
     * call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aHookFollowsTheActivityUntilItIsDestroyed() {
        // setup() drives create, start and resume, so the hook joins an activity that is already
        // resumed.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        TaskRunnable(1, controller.get(), hooks.LifecycleHook { _, event -> seen.add(event) }).run()
        controller.pause().stop().destroy()

        // Lifecycle.Event.values() lists ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP,
        // ON_DESTROY and then ON_ANY, so subList(0, 6) expects the six concrete events in order
        // without ON_ANY; the first three arrive even though the hook was attached late.
        assertEquals(Lifecycle.Event.values().toList().subList(0, 6), seen)
    }

    @Test
    fun theSequentialExecutorRunsOneTaskAtATimeEvenAfterAFailure() {
        val queued = ArrayDeque<Runnable>()
        // The executor hands its drain runnable to this queue instead of a thread, so the test
        // steps through the work by hand.
        val executor = SequentialExecutor { queued.add(it) }
        executor.execute { seen.add("a"); throw IllegalStateException() }
        executor.execute { seen.add("b") }
        // Two tasks produce only one queued runnable: the second task waits inside the executor
        // until the first has run.
        assertEquals(1, queued.size)

        // runCatching absorbs the failure of task "a"; the removeFirst below would throw on an
        // empty queue, so it proves the failure still queued the next drain.
        runCatching { queued.removeFirst().run() }
        assertEquals(listOf("a"), seen)
        queued.removeFirst().run()
        assertEquals(listOf("a", "b"), seen)
        assertTrue(queued.isEmpty())
    }

    @Test
    fun launchWhenStartedWaitsInTheDispatchQueueUntilStart() {
        // create() only, so the lifecycle stays at CREATED and the launched block must not run
        // yet.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        controller.get().lifecycleScope.launchWhenStarted { seen.add("started") }
        idle()
        // Even after the looper is idled, the block stays suspended until the activity reaches
        // STARTED.
        assertTrue(seen.isEmpty())

        controller.start()
        idle()
        assertEquals(listOf("started"), seen)
    }

    @Test
    fun repliesTypefacesAndPluginResultsArriveOnTheMainThread() {
        ReplySender { seen.add(it) }.send(1)
        TypefaceReceiver { seen.add(it) }.deliver(Typeface.DEFAULT, Handler(Looper.getMainLooper()))
        PendingResult { seen.add(it) }.complete(2)
        PluginChannel { method, args -> seen.add("$method $args") }.notifyError(JSONObject().put("code", 7))
        // With a null callback, notifyError delivers nothing, so five calls yield four entries.
        PluginChannel(null).notifyError(JSONObject())
        assertTrue(seen.isEmpty())

        idle()
        // The plugin entry is the method name followed by the JSONObject's string form.
        assertEquals(listOf(1, Typeface.DEFAULT, 2, """notifyError {"code":7}"""), seen)
    }

    @Test
    fun theEventSyncTimerStopsTheSync() {
        // A Kotlin reference box holding true, so the test can see case 6 set it to false.
        val keep = Ref.BooleanRef().apply { element = true }
        val timer = Executors.newSingleThreadScheduledExecutor()
        // Case 6 both clears the keep flag and shuts the timer down.
        TaskRunnable(6, keep, timer).run()

        assertFalse(keep.element)
        assertTrue(timer.isShutdown)
    }

    @Test
    fun firebaseAndWebViewPluginCallsCompleteTheirTargets() {
        val named = TaskCompletionSource<Any?>()
        // The form without a case number completes the task source with the given string.
        TaskRunnable(named, "core-ready").run()
        // These options are just enough for initializeApp to build a named app.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build()
        val app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options, "app-1")
        val registry = TaskCompletionSource<Any?>()
        // Case 10 completes the registry with the app's name, "app-1".
        TaskRunnable(10, app, registry).run()
        // Case 11 passes the message to the channel directly; it is checked without idling the
        // looper.
        TaskRunnable(11, JavaScriptChannel { seen.add(it) }, "hello").run()

        assertEquals("core-ready", named.task.result)
        assertEquals("app-1", registry.task.result)
        assertEquals(listOf("hello"), seen)
    }

    @Test
    fun aJobIsAttachedAfterItStartsAndLeavesTheCoordinatorWhenDone() {
        val entry = JobEntry { seen.add("attached") }
        // A handle already in the DONE state whose start callback records "started".
        val done = JobHandle({ seen.add("started") }, "job-1", JobState.DONE)
        TaskRunnable(12, entry, done).run()
        // Case 12 runs the handle's start callback before attaching the handle to the entry.
        assertEquals(listOf("started", "attached"), seen)
        assertEquals(done, entry.handle)

        val coordinator = JobCoordinator()
        val running = JobEntry {}.apply { handle = JobHandle({}, "job-2") }
        coordinator.runningJobs.add(running)
        coordinator.pendingJobs.add(entry)
        coordinator.jobsByKey.putAll(mapOf("job-1" to entry, "job-2" to running))
        // Case 13 removes the entry from pendingJobs and drops its key from jobsByKey, leaving the
        // other running job and its key untouched.
        TaskRunnable(13, coordinator, entry).run()

        assertTrue(coordinator.pendingJobs.isEmpty())
        assertEquals(setOf(running), coordinator.runningJobs)
        assertEquals(setOf("job-2"), coordinator.jobsByKey.keys)
    }

    @Test
    fun aTransportJobIsFinishedWithoutReschedule() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        // An empty parcel is enough to build the JobParameters that is passed through to
        // jobFinished.
        val parcel = Parcel.obtain()
        TaskRunnable(14, service, JobParameters.CREATOR.createFromParcel(parcel)).run()
        // The parcel is returned to its pool once the parameters have been read.
        parcel.recycle()

        assertTrue(shadowOf(service).isJobFinished)
        // The shadow records jobFinished having been called with no reschedule request.
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }
}
