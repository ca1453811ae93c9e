/*
 * Stand-in for the wallet app, another app on the device, not the real one: installed into
 * Robolectric's package manager, it answers the SDK's app-to-app calls (ContentResolver.call on
 * its provider) from the user it holds.
 */
package wallet

import android.app.Activity
import android.content.ContentProvider
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.security.MessageDigest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WalletApp : ContentProvider() {
    /** The signed-in user's id; null when nobody is signed in. */
    var userId: String? = "user-1"
    var phoneNumber = "9999900001"
    var upiRegistered = false

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle =
        Bundle().apply { putString("response", answer(method, arg)) }

    private fun answer(method: String, arg: String?): String? = when (method) {
        // kind 0: the signed-in user's data
        "fetchData" -> if (arg == "0") userId?.let { JSONObject().put("mappingId", it).toString() } else null
        "isRegistered" -> "${userId != null && upiRegistered}"
        "shouldShow" -> "${userId != null}"
        "saveHash" -> "${userId != null && arg == sha256(phoneNumber)}"
        else -> null
    }

    /**
     * The result of a payment request: paid (RESULT_OK with a UPI response for the request's "tr")
     * when a user is signed in, otherwise backed out (RESULT_CANCELED without data).
     */
    fun pay(request: Intent): Pair<Int, Intent?> {
        if (userId == null) return Activity.RESULT_CANCELED to null
        val ref = request.data?.getQueryParameter("tr")
        return Activity.RESULT_OK to Intent().putExtra("response", "txnId=T$ref&txnRef=$ref&Status=SUCCESS")
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val PACKAGE = "com.valdano.app"

        /** Installs the app [packageName] with [versionCode], taking UPI payments, and returns its running provider. */
        fun install(packageName: String = PACKAGE, versionCode: Long = 1000L): WalletApp {
            val info = PackageInfo().apply {
                this.packageName = packageName
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = packageName }
            }
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.installPackage(info)
            val pay = ComponentName(packageName, "$packageName.PayActivity")
            packageManager.addActivityIfNotPresent(pay)
            packageManager.addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi"); addCategory(Intent.CATEGORY_DEFAULT) })
            val provider = ProviderInfo().apply { authority = "$packageName.appcomm"; this.packageName = packageName }
            return Robolectric.buildContentProvider(WalletApp::class.java).create(provider).get()
        }
    }
}
