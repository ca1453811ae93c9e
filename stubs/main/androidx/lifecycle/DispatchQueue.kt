/*
 * Stand-in for androidx.lifecycle.DispatchQueue of lifecycle-runtime-ktx 2.3.1, which is internal
 * and keeps its queue private. It replaces the library's class with the same behaviour (pause,
 * resume, finish, canRun, dispatchAndEnqueue, drainQueue), so launchWhenStarted still works; its
 * queue and drainQueue are reachable, and enqueueing is app.webview.TaskRunnable type 3.
 */
package androidx.lifecycle

import app.webview.TaskRunnable
import java.util.ArrayDeque
import java.util.Queue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

class DispatchQueue {
    private var paused = true
    private var finished = false
    private var isDraining = false

    @JvmField
    val queue: Queue<Runnable> = ArrayDeque()

    fun pause() {
        paused = true
    }

    fun resume() {
        if (!paused) return
        check(!finished) { "Cannot resume a finished dispatcher" }
        paused = false
        drainQueue()
    }

    fun finish() {
        finished = true
        drainQueue()
    }

    /** Runs the queued runnables while the queue may run. */
    fun drainQueue() {
        if (isDraining) return
        try {
            isDraining = true
            while (queue.isNotEmpty()) {
                if (!canRun()) break
                queue.poll()?.run()
            }
        } finally {
            isDraining = false
        }
    }

    fun canRun() = finished || !paused

    fun dispatchAndEnqueue(context: CoroutineContext, runnable: Runnable) {
        with(Dispatchers.Main.immediate) {
            if (isDispatchNeeded(context) || canRun()) {
                dispatch(context, TaskRunnable(3, this@DispatchQueue, runnable))
            } else {
                TaskRunnable(3, this@DispatchQueue, runnable).run()
            }
        }
    }
}
