package model

import storage.SdkPreferences

/** The remote SDK config, as the config sync stores it. */
class ConfigRepository {
    val store = SdkPreferences("com.valdano.intent.sdk.config")
}
