package app.storage

import android.content.Context
import android.content.SharedPreferences
import com.zenmebex.liveness.sdk.core.internal.CoreInternal

/**
 * The SDK's persisted settings (server URL, tokens, device flags), kept in its own preferences.
 */
object FlagStore {
    private val preferences: SharedPreferences
        get() = CoreInternal.context.getSharedPreferences("com.zenmebex.liveness.sdk", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = preferences.getString(key, null)

    /**
     * A null value removes the key.
     */
    fun put(vararg values: Pair<String, String?>) {
        val editor = preferences.edit()
        values.forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putString(key, value) }
        editor.apply()
    }

    fun getFlag(key: String): Boolean = preferences.getBoolean(key, false)

    fun isSet(key: String): Boolean = getFlag(key)

    fun setFlag(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
