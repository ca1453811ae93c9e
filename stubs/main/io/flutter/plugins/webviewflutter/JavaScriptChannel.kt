/*
 * Stand-in for the Flutter web-view plugin's JavaScriptChannel (a pub package, not served here),
 * written from its caller app.webview.TaskRunnable alone: postMessage(channel, message) hands a
 * page's message to the channel.
 */
package io.flutter.plugins.webviewflutter

class JavaScriptChannel(private val onMessage: (String) -> Unit) {
    companion object {
        @JvmStatic
        fun postMessage(channel: JavaScriptChannel, message: String) = channel.onMessage(message)
    }
}
