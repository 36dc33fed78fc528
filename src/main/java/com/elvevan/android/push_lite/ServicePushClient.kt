package com.elvevan.android.push_lite

import android.content.Context
import com.elvevan.android.push_lite.logger.Logger
import java.io.IOException

/**
 * A push client whose service hands it new tokens (FcmPushService, HcmPushService call saveToken
 * from onNewToken). Without a saved token it asks the service's own SDK through fetchToken.
 */
internal class ServicePushClient(
    private val pnsName: String,
    private val fetchToken: () -> String
) : PushClient {

    override fun getToken(context: Context): String {
        prefs(context).getString(pnsName, null)?.let { return it }
        return try {
            fetchToken()
        } catch (e: Exception) {
            throw IOException("No $pnsName token: ${e.message}", e)
        }
    }

    /**
     * The push services take no acknowledgement from the device; the server learns of the
     * delivery through markPushAsReceived.
     */
    override fun sendAck(context: Context, messageId: String?) {
        Logger.d("$pnsName delivered message $messageId")
    }

    companion object {
        private const val TOKENS = "com.elvevan.android.push_lite.tokens"

        fun saveToken(context: Context, pnsName: String, token: String) {
            prefs(context).edit().putString(pnsName, token).apply()
        }

        private fun prefs(context: Context) =
            context.getSharedPreferences(TOKENS, Context.MODE_PRIVATE)
    }
}
