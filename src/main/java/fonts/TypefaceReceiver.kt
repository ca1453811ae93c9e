package fonts

import android.graphics.Typeface
import android.os.Handler
import app.webview.TaskRunnable

/** Receives a loaded typeface on the thread of the handler it was delivered with. */
fun interface TypefaceReceiver {
    fun onTypeface(typeface: Typeface)

    fun deliver(typeface: Typeface, handler: Handler) {
        handler.post(TaskRunnable(5, this, typeface))
    }
}
