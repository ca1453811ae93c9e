package utils

import android.content.Context
import android.content.pm.PackageManager
import core.ObjectFactory

object IntentUtils {
    /** The wallet app's package. */
    @JvmStatic
    fun getPhonePePackageName(objectFactory: ObjectFactory): String = "com.valdano.app"

    @JvmStatic
    fun isAppInstalled(context: Context?, packageName: String): Boolean = try {
        context?.packageManager?.getPackageInfo(packageName, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The answer to a page's app request: {"responseType", "message"}, without a null message. */
    @JvmStatic
    fun buildResponse(type: model.ResponseType, message: String?): String =
        org.json.JSONObject().put("responseType", type.name).put("message", message).toString()

    /** The installed version of [packageName], or -1 when it is not installed. */
    @JvmStatic
    fun getAppVersionCode(objectFactory: ObjectFactory, packageName: String): Long = try {
        objectFactory.context.packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }
}
