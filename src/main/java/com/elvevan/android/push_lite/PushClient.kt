package com.elvevan.android.push_lite

import android.content.Context
import com.elvevan.android.push_lite.exception.InvalidTokenException
import java.io.IOException

/**
 * One push service (FCM, HMS) as the SDK sees it: the token the device is reached by, and the
 * acknowledgement of a delivered message.
 */
interface PushClient {
    @Throws(IOException::class, InvalidTokenException::class)
    fun getToken(context: Context): String

    fun sendAck(context: Context, messageId: String?)
}
