package storage

import android.content.Context
import android.content.SharedPreferences
import core.ObjectFactory

/** A SharedPreferences file of the SDK; by default the one that holds the mapping ids. */
open class SdkPreferences(private val name: String = "com.valdano.intent.sdk.preferences") {
    fun getPreferences(): SharedPreferences =
        ObjectFactory.appContext!!.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        getPreferences().edit().putString(key, value).apply()
    }
}
