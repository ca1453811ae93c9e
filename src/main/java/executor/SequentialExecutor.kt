package executor

import app.webview.TaskRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks on [executor] one at a time, in the order they came. */
class SequentialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.offer(TaskRunnable(2, this, command))
        if (active == null) runNext()
    }

    /** Starts the next task, if any; each task calls this when it ends. */
    @Synchronized
    fun runNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
