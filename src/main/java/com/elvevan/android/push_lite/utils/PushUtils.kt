package com.elvevan.android.push_lite.utils

import android.os.Bundle
import org.json.JSONObject

object PushUtils {

    /**
     * For example {"gcm": "token1", "hcm": "token2"}.
     */
    fun pushAddressToJson(pushAddresses: Map<String, String>): String =
        JSONObject(pushAddresses).toString()

    /**
     * A push of the push server carries its message id or a session key; other pushes, such as
     * the app's own, carry neither.
     */
    fun isEdnaPush(message: Bundle): Boolean =
        message.containsKey("serverMessageId") || message.containsKey("sessionKey")
}
