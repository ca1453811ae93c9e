package core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The callback that resumes [continuation] with the result it gets. */
class ResumeCallback(private val continuation: Continuation<Any?>) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        continuation.resume(result)
    }
}
