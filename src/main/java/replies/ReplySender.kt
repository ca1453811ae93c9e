package replies

import android.os.Handler
import android.os.Looper
import app.webview.TaskRunnable

/** Hands replies to [result] on the main thread. */
class ReplySender(val result: Reply) {
    fun send(value: Any?) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(4, this, value))
    }

    fun interface Reply {
        fun success(value: Any?)
    }
}
