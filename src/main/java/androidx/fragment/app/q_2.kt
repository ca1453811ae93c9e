package androidx.fragment.app

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The callback that resumes [continuation] with the result it gets. */
class q_2(private val kind: Int, private val continuation: Continuation<Any?>) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        continuation.resume(result)
    }
}
