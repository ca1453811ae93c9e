/*
 * Stand-in for the wallet app, another app on the device, not the real one: installed into
 * Robolectric's package manager, it answers the SDK's app-to-app calls (ContentResolver.call on
 * its provider) from the user it holds.
 */
package wallet

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WalletApp : ContentProvider() {
    /** The signed-in user's id; null when nobody is signed in. */
    var userId: String? = "user-1"

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle =
        Bundle().apply { putString("response", answer(method, arg)) }

    private fun answer(method: String, arg: String?): String? = when (method) {
        // kind 0: the signed-in user's data
        "fetchData" -> if (arg == "0") userId?.let { JSONObject().put("mappingId", it).toString() } else null
        else -> null
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val PACKAGE = "com.valdano.app"

        /** Installs the wallet app with [versionCode] and returns its running provider. */
        fun install(versionCode: Long = 1000L): WalletApp {
            val info = PackageInfo().apply {
                packageName = PACKAGE
                longVersionCode = versionCode
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
            val provider = ProviderInfo().apply { authority = "$PACKAGE.appcomm"; packageName = PACKAGE }
            return Robolectric.buildContentProvider(WalletApp::class.java).create(provider).get()
        }
    }
}
