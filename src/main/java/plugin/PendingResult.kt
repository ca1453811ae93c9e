package plugin

import android.os.Handler
import android.os.Looper
import app.webview.TaskRunnable
import org.json.JSONObject
import replies.ReplySender

/** A plugin call's result, completed later on the main thread. */
class PendingResult(val result: ReplySender.Reply) {
    fun complete(value: Any?) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(7, this, value))
    }
}

/** A plugin's channel to its host; errors go out as "notifyError" on the main thread. */
class PluginChannel(var channel: MethodChannel?) {
    fun notifyError(error: JSONObject) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(8, this, error))
    }

    fun interface MethodChannel {
        fun invokeMethod(method: String, args: Any?)
    }
}
