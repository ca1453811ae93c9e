package jsbridge

import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import core.ObjectFactory

/** The page's "PermissionManager" (also "SMSManager"): whether the app holds a permission. */
class PermissionManager {
    @JavascriptInterface
    fun isPermissionGranted(permission: String): Boolean =
        ObjectFactory.appContext?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
