package core

import android.net.Uri

/** A task that SdkRegistry.execute runs; app-to-app calls ask the wallet app's provider. */
interface AppCommMethod<T> {
    fun run(objectFactory: ObjectFactory): T

    /** Sends [method] with [arg] to the wallet app and returns its "response", or null. */
    fun callApp(objectFactory: ObjectFactory, method: String, arg: String?): String? = try {
        val authority = utils.IntentUtils.getPhonePePackageName(objectFactory) + ".appcomm"
        objectFactory.context.contentResolver.call(Uri.parse("content://$authority"), method, arg, null)
            ?.getString("response")
    } catch (e: Exception) {
        logging.Logger.log("AppCommMethod", "app call $method failed", e)
        null
    }
}
