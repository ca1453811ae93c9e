package core

import android.content.Intent
import android.net.Uri
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ppe.instruments.PpeTaskLambda
import model.ConfigRepository
import tasks.SdkTask
import utils.IntentUtils

/** The SDK's process-wide registry: the factory that init made active. */
object SdkRegistry {
    @JvmStatic
    var activeObjectFactory: ObjectFactory? = null

    @JvmStatic
    fun getObjectFactory(): ObjectFactory =
        activeObjectFactory ?: ObjectFactory(null).also { activeObjectFactory = it }

    @JvmStatic
    fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment =
        objectFactory.lookup("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE

    /** Every transaction is reported under the flow id, so init fails without one. */
    @JvmStatic
    fun setFlowId(objectFactory: ObjectFactory, flowId: String) {
        if (flowId.isBlank()) throw PhonePeInitException("flowId is blank")
        objectFactory.put(flowId, "flowId")
    }

    /** The installed apps that take UPI payments (handle upi://pay). */
    @JvmStatic
    fun getUpiApps(objectFactory: ObjectFactory): List<UPIApplicationInfo> {
        val packageManager = objectFactory.context.packageManager
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)
            .map { it.activityInfo.packageName }.distinct().map {
                UPIApplicationInfo(
                    it, packageManager.getApplicationLabel(packageManager.getApplicationInfo(it, 0)).toString(),
                    IntentUtils.getAppVersionCode(objectFactory, it)
                )
            }
    }

    /** The strict check: the app is installed and takes UPI payments. */
    @JvmStatic
    fun isAppAvailable(objectFactory: ObjectFactory, packageName: String): Boolean =
        getUpiApps(objectFactory).any { it.packageName == packageName }

    /** Whether the wallet app's user has a registered UPI account. */
    @JvmStatic
    fun isRegistered(objectFactory: ObjectFactory): Boolean = SdkTask(objectFactory, 0).run(objectFactory)

    /** Mapping ids are on unless the remote config switches them off. */
    @JvmStatic
    fun isMappingIdDisabled(objectFactory: ObjectFactory): Boolean =
        !objectFactory.get(ConfigRepository::class.java).store.getPreferences()
            .getBoolean("sdk_config_is_mapping_id_enabled", true)

    /** Runs [task] on the IO dispatcher and hands its result to [callback], once. */
    @JvmStatic
    fun <T> execute(objectFactory: ObjectFactory, task: AppCommMethod<T>, callback: (T) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch { callback(task.run(objectFactory)) }
    }

    /** The sandbox environments run against the simulator: ppesim:// links and no app checks. */
    @JvmStatic
    fun isSimulatorEnabled(objectFactory: ObjectFactory): Boolean =
        getEnvironment(objectFactory).let { it == PhonePeEnvironment.SANDBOX || it == PhonePeEnvironment.STAGE_SIMULATOR }

    /** A merchant that init was given an app id for authenticates with OAuth tokens. */
    @JvmStatic
    fun isOAuthFlow(objectFactory: ObjectFactory): Boolean =
        !(objectFactory.lookup("com.valdano.android.sdk.AppId") as String?).isNullOrEmpty()

    /** Uploads the queued events with the token just stored under KEY_PRIMER_TOKEN. */
    @JvmStatic
    suspend fun consumePrimerToken() = PpeTaskLambda(6).run()

    /** Suspends until init has given the SDK its application context. */
    @JvmStatic
    suspend fun awaitInitialization() {
        while (ObjectFactory.appContext == null) delay(20)
    }
}
