/*
 * Stand-in for the wallet app, another app on the device, not the real one: installed into
 * Robolectric's package manager, it answers the SDK's app-to-app calls (ContentResolver.call on
 * its provider) and its account-linking screen from the user it holds.
 */
package wallet

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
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
import backend.PaymentBackend
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WalletApp : ContentProvider() {
    /** The signed-in user's id; null when nobody is signed in. */
    var userId: String? = "user-1"
    var phoneNumber = "9999900001"
    var upiRegistered = false

    /** The largest amount in paise that the user can pay with one click. */
    var oneClickLimit = 1000L

    /** How many more merchants the user may link. */
    var consentsLeft = 1

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle =
        Bundle().apply { putString("response", answer(method, arg)) }

    private fun answer(method: String, arg: String?): String? = when (method) {
        // kind 0: the signed-in user's data
        "fetchData" -> if (arg == "0") userId?.let { JSONObject().put("mappingId", it).toString() } else null
        "isRegistered" -> "${userId != null && upiRegistered}"
        "shouldShow" -> "${userId != null}"
        "saveHash" -> "${userId != null && arg == sha256(phoneNumber)}"
        // bit 1: a user is signed in; bit 4: the amount is within the one-click limit
        "isOneClickPaymentPossible" -> JSONObject(arg!!).getLong("amount").let { amount ->
            val bits = if (userId == null) 0 else if (amount <= oneClickLimit) 5 else 1
            JSONObject().put("response", "$bits").toString()
        }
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

    /**
     * Answers the consent screen that [activity] started last, as its user would: no user backs
     * out, a user with links left consents (the backend then knows the token), others are refused.
     */
    fun answerConsent(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val token = started.intent.data?.getQueryParameter("token")
        val (code, status) = when {
            userId == null -> Activity.RESULT_CANCELED to null
            consentsLeft-- > 0 -> Activity.RESULT_OK to "SUCCESS".also { PaymentBackend.linkedTokens.add(token!!) }
            else -> Activity.RESULT_OK to "LIMIT_REACHED"
        }
        shadowOf(activity).receiveResult(started.intent, code, status?.let { Intent().putExtra("Status", it) })
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val PACKAGE = "com.valdano.app"

        /** Installs the app [packageName] with [versionCode], taking UPI payments, and returns its running provider; the wallet from version 500 on links accounts. */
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
            if (packageName == PACKAGE && versionCode >= 500) {
                val link = ComponentName(PACKAGE, "$PACKAGE.LinkActivity")
                packageManager.addActivityIfNotPresent(link)
                packageManager.addIntentFilterForActivity(link, IntentFilter().apply {
                    addAction(Intent.ACTION_VIEW); addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("ppe"); addDataScheme("ppesim"); addDataAuthority("linkinstruments", null)
                })
            }
            val provider = ProviderInfo().apply { authority = "$packageName.appcomm"; this.packageName = packageName }
            return Robolectric.buildContentProvider(WalletApp::class.java).create(provider).get()
        }
    }
}
