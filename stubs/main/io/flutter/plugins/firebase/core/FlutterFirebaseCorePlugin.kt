/*
 * Stand-in for the Flutter Firebase core plugin (a pub package, not served here), written from its
 * caller app.webview.TaskRunnable alone: completeTask completes a task with a result,
 * completeWithAppName with an app's name.
 */
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCorePlugin {
    companion object {
        @JvmStatic
        fun completeTask(taskCompletionSource: TaskCompletionSource<Any?>, result: String) {
            taskCompletionSource.trySetResult(result)
        }
    }
}

class FlutterFirebasePluginRegistry {
    companion object {
        @JvmStatic
        fun completeWithAppName(app: FirebaseApp, taskCompletionSource: TaskCompletionSource<Any?>) {
            taskCompletionSource.trySetResult(app.name)
        }
    }
}
