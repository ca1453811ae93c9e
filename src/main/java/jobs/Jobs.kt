package jobs

import kotlinx.coroutines.flow.MutableStateFlow

/** A job's state; only a running job is active. */
enum class JobState {
    RUNNING, DONE;

    fun isActive() = this == RUNNING
}

/** A started job: the action that starts it, its state and its key. */
class JobHandle(val startAction: Runnable, private val key: Any?, state: JobState = JobState.RUNNING) {
    val state = MutableStateFlow(state)

    fun key(): Any? = key
}

/** A job of the coordinator: its handle once attached, and what runs after that. */
class JobEntry(val afterAttach: Runnable) {
    var handle: JobHandle? = null
}
