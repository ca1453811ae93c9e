/*
 * Packs many small deferred actions into one Runnable: the integer type picks a branch in run,
 * which casts target and argument to the types that branch expects and then calls into them.
 * Callers must pair each type with matching target and argument objects, since a mismatch surfaces
 * only as a ClassCastException when run executes. Branches evaluate script in the fragment's web
 * view, attach lifecycle observers, chain executor work, deliver plugin results and errors, and
 * start or dispatch job entries. Any type outside 0 through 13 finishes a scheduler job without
 * rescheduling it.
 */
package app.webview

import android.app.job.JobParameters
import android.graphics.Typeface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DispatchQueue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import coordinator.JobCoordinator
import executor.SequentialExecutor
import fonts.TypefaceReceiver
import hooks.HookObserver
import hooks.LifecycleHook
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.util.concurrent.ScheduledExecutorService
import jobs.JobEntry
import jobs.JobHandle
import kotlin.jvm.internal.Ref
import logging.Logger
import org.json.JSONObject
import plugin.PendingResult
import plugin.PluginChannel
import replies.ReplySender

/** Runs one of several deferred actions, chosen by [type], on [target] with [argument]. */
class TaskRunnable(val type: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        // Types 0 through 13 each have their own branch; every other value, negatives included,
        // falls to the else branch.
        when (type) {
            0 -> {
                val fragment = target as WebViewFragment
                val javaScript = argument as String
                // The script result arrives later in JavascriptCallback; webView must already be
                // set, which WebViewFragment does in onViewCreated.
                fragment.webView.evaluateJavascript(javaScript, JavascriptCallback())
            }
            1 -> {
                val activity = target as FragmentActivity
                val hook = argument as LifecycleHook
                activity.lifecycle.addObserver(HookObserver(0, hook, activity))
            }
            2 -> {
                val task = argument as Runnable
                val executor = target as SequentialExecutor
                // The finally calls runNext even when the task throws, so one failing task does
                // not stall the work queued after it in the executor.
                try {
                    task.run()
                } finally {
                    executor.runNext()
                }
            }
            3 -> {
                val dispatchQueue = target as DispatchQueue
                val runnable = argument as Runnable
                // offer returns false when the queue cannot take more; the runnable is then
                // rejected with an exception and the queue is not drained.
                if (!dispatchQueue.queue.offer(runnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
                dispatchQueue.drainQueue()
            }
            4 -> (target as ReplySender).result.success(argument)
            5 -> (target as TypefaceReceiver).onTypeface(argument as Typeface)
            6 -> {
                val shouldEventSyncHappen = target as Ref.BooleanRef
                Logger.log("EventIng", "stopping event sync", null)
                // The shared flag is cleared before shutdown so code reading it sees the stop;
                // shutdown accepts no new work but lets already submitted work finish.
                shouldEventSyncHappen.element = false
                (argument as ScheduledExecutorService).shutdown()
            }
            7 -> (target as PendingResult).result.success(argument)
            8 -> {
                val channel = (target as PluginChannel).channel
                // With no channel attached, the error is dropped without notice.
                if (channel != null) {
                    channel.invokeMethod("notifyError", (argument as JSONObject).toString())
                }
            }
            9 -> FlutterFirebaseCorePlugin.completeTask(target as TaskCompletionSource<Any?>, argument as String)
            10 -> FlutterFirebasePluginRegistry.completeWithAppName(target as FirebaseApp, argument as TaskCompletionSource<Any?>)
            11 -> JavaScriptChannel.postMessage(target as JavaScriptChannel, argument as String)
            12 -> {
                val entry = target as JobEntry
                val handle = argument as JobHandle
                // The start action runs before the handle is stored on the entry, and afterAttach
                // runs only once entry.handle is set.
                handle.startAction.run()
                entry.handle = handle
                entry.afterAttach.run()
            }
            13 -> {
                val coordinator = target as JobCoordinator
                val entry = argument as JobEntry
                // All changes happen under the coordinator's monitor, so the pending set, running
                // set and key map change together.
                synchronized(coordinator) {
                    // The copy is taken before entry is added, so the loop below redispatches only
                    // the jobs that were already running, and entry is dispatched once.
                    val snapshot = HashSet(coordinator.runningJobs)
                    coordinator.pendingJobs.remove(entry)
                    coordinator.runningJobs.add(entry)
                    // drops the entry's key unless its state is still active
                    val handle = entry.handle
                    val state = handle?.state
                    // A missing handle is treated the same as an inactive state.
                    if (state == null || !state.value.isActive()) {
                        if (entry.handle?.key() != null) {
                            coordinator.jobsByKey.remove(entry.handle?.key())
                        }
                    }
                    coordinator.dispatch(entry)
                    for (other in snapshot) {
                        coordinator.dispatch(other)
                    }
                }
            }
            else -> {
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            }
        }
    }

    /**
     * Fixes the type at 9, so run passes target and result to
     * FlutterFirebaseCorePlugin.completeTask.
     */
    constructor(target: TaskCompletionSource<*>, result: String) : this(9, target, result)
}
