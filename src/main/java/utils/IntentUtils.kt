package utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import analytics.events.AnalyticsTracker
import constants.PaymentGatewayVersion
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

    /** The activities that can handle [intent]. */
    @JvmStatic
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo> =
        objectFactory.context.packageManager.queryIntentActivities(intent, 0)

    /** Records the transaction's order id and reports its start, with the flow code. */
    @JvmStatic
    fun prepareIntent(
        objectFactory: ObjectFactory, orderId: String, targetPackage: String?, paymentModeType: String,
        request: String, version: PaymentGatewayVersion, flow: Int
    ) {
        objectFactory.put(orderId, "merchantOrderId")
        try {
            val tracker = objectFactory.get(AnalyticsTracker::class.java)
            val event = tracker.createEvent("TRANSACTION_STARTED")
            mapOf("targetApp" to targetPackage, "paymentMode" to paymentModeType, "request" to request,
                "pgVersion" to version.name, "flow" to flow).forEach { (key, value) -> event.put(value, key) }
            tracker.saveEvent(event)
        } catch (e: Exception) {
            // analytics failures are ignored
        }
    }
}
