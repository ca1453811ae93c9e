package logging

import android.util.Log
import loggingconfig.LoggerConfig

/** The SDK's logger; it writes to logcat only when logging is enabled. */
object Logger {
    @JvmStatic
    var config = LoggerConfig(false)

    @JvmStatic
    fun log(tag: String, message: String, throwable: Throwable?) {
        if (config.enableLogging) Log.d(tag, message, throwable)
    }

    /** Logs an outcome, such as SUCCESS or FAILED, with its detail. */
    @JvmStatic
    fun logStatus(status: String, detail: String?) = log("Status", "$status: $detail", null)

}
