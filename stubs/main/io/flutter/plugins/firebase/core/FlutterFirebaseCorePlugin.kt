/*
 * Stand-in for the Flutter Firebase core plugin (a pub package, not served here), written from its
 * caller app.webview.TaskRunnable alone: m completes a task with a result, b with an app's name.
 */
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCorePlugin {
    companion object {
        @JvmStatic
        fun m(taskCompletionSource: TaskCompletionSource<Any?>, result: String) {
            taskCompletionSource.trySetResult(result)
        }
    }
}

class FlutterFirebasePluginRegistry {
    companion object {
        @JvmStatic
        fun b(app: FirebaseApp, taskCompletionSource: TaskCompletionSource<Any?>) {
            taskCompletionSource.trySetResult(app.name)
        }
    }
}
