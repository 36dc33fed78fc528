/*
 * Turns an Android Bundle of push payload strings into a PushNotification by starting from the
 * empty push and filling it in three successive copy steps. The first step sets the id and text
 * fields, the second sets icons, colors, actions and the deep link, and the third sets sound,
 * vibration, channel and leftover extras. Any Exception thrown along the way is caught and logged,
 * and the fields copied so far are returned. A failure therefore yields a partly filled
 * notification instead of propagating. Keys not listed in knownKeySet are passed through untouched
 * as extras.
 */
package com.elvevan.android.push_lite.notification.mapper

import android.os.Bundle
import android.util.Log
import com.elvevan.android.push_lite.extentions.toModInt
import com.elvevan.android.push_lite.image.ImageDownloaderRepo
import com.elvevan.android.push_lite.notification.entity.PushNotification
import com.elvevan.android.push_lite.utils.parseActions
import com.elvevan.android.push_lite.utils.parseColor
import com.elvevan.android.push_lite.utils.parseVibration

class NotificationMapper(
    private val imageDownloaderRepo: ImageDownloaderRepo
) : Mapper<Bundle, PushNotification> {

    // Keys handled by the mapper itself; every other key goes to the extras map
    private val knownKeySet = setOf(
        EXTRA_SESSION_KEY,
        EXTRA_MESSAGE_ID,
        EXTRA_SERVER_MESSAGE_ID,
        EXTRA_NEW_MESSAGES_AVAILABLE,
        EXTRA_PS,
        EXTRA_CHL_SENT_AT,
        EXTRA_SOUND,
        EXTRA_PUSH_TITLE,
        EXTRA_DEEP_LINK,
        EXTRA_VIBRATE,
        EXTRA_LIGHTS,
        EXTRA_MESSAGE,
        EXTRA_PUSH_BIG_TITLE,
        EXTRA_PUSH_BIG_MESSAGE,
        EXTRA_LARGE_ICON_URL_KEY,
        EXTRA_THUMBNAIL_ICON_URL_KEY,
        EXTRA_ONLY_PUSH,
        EXTRA_ACTIONS,
        EXTRA_THUMBNAIL_ICON_COLOR,
        EXTRA_LOGO_ICON_URL_KEY,
        EXTRA_CHANNEL_NAME
    )

    override suspend fun map(input: Bundle): PushNotification {
        // Kept as a var outside the try so that every stage finished before an exception is still
        // part of the returned value.
        var result = PushNotification.emptyPush()
        try {
            val pushTitle = input.getString(EXTRA_PUSH_TITLE)
            val pushBigTitle = input.getString(EXTRA_PUSH_BIG_TITLE)

            // A missing server id falls back to "0". A non-numeric id makes toLong throw before
            // the first copy, so the caller gets the plain empty push.
            val tempMsgId = input.getString(EXTRA_SERVER_MESSAGE_ID) ?: "0"

            result = result.copy(
                messageIdMod = tempMsgId.toLong().toModInt(),
                msgId = tempMsgId,
                title = pushTitle,
                bigTitle = pushBigTitle,
                message = input.getString(EXTRA_MESSAGE) ?: "",
                bigContentText = input.getString(EXTRA_PUSH_BIG_MESSAGE),
                chlSentAt = input.getString(EXTRA_CHL_SENT_AT),
            )

            val rawLights = input.getString(EXTRA_LIGHTS)
            // The actions parser receives the same message id string, including the "0" fallback.
            val actions = parseActions(tempMsgId, input.getString(EXTRA_ACTIONS))
            val deepLink = input.getString(EXTRA_DEEP_LINK)
            val strThumbnailColor = input.getString(EXTRA_THUMBNAIL_ICON_COLOR)
            val iconUrl = input.getString(EXTRA_THUMBNAIL_ICON_URL_KEY)
            val logoIconUrl = input.getString(EXTRA_LOGO_ICON_URL_KEY)
            val largeIconUrl = input.getString(EXTRA_LARGE_ICON_URL_KEY)

            // The lights value becomes lightsColor, while the separate smallIconColor value below
            // becomes thumbnailColor.
            val thumbnailColor = rawLights.parseColor()
            val sThumbnailColor = strThumbnailColor.parseColor()

            result = result.copy(
                thumbnailIcon = iconUrl,
                logoIcon = logoIconUrl,
                largeIcon = largeIconUrl,
                lightsColor = thumbnailColor,
                thumbnailColor = sThumbnailColor,
                actions = actions,
                deepLink = deepLink,
            )
            val vibrateStr = input.getString(EXTRA_VIBRATE)
            val vibrationPattern = vibrateStr.parseVibration()
            // Keeps only the text after the last dot, so "ding.mp3" becomes "mp3". A value with no
            // dot is kept whole, and an absent key stays null.
            val rawSound = input.getString(EXTRA_SOUND)?.substringAfterLast(".")
            // Key and name both come from the same NotificationChannel value and share the
            // "Default channel" fallback.
            val channelKey = input.getString(EXTRA_CHANNEL_NAME) ?: "Default channel"
            val channelName = input.getString(EXTRA_CHANNEL_NAME) ?: "Default channel"
            // extrasMap holds every key not in knownKeySet, mapped through getString, which yields
            // null for values that are not strings. The keys "action" and "setWhen" have constants
            // but are not in knownKeySet, so they land here too.
            result = result.copy(
                sound = rawSound,
                vibrationPattern = vibrationPattern,
                channelKey = channelKey,
                channelName = channelName,
                extrasMap = input.keySet().subtract(knownKeySet).associateWith { input.getString(it) }
            )
        } catch (exception: Exception) {
            // Only the exception message is logged, without a stack trace.
            Log.e("NotificationMapper", "parse exception" + exception.message)
        }
        return result
    }

    companion object {
        const val EXTRA_PUSH_TITLE = "title"
        const val EXTRA_ACTION = "action"
        const val EXTRA_ACTIONS = "actions"
        const val EXTRA_DEEP_LINK = "deeplink"
        const val EXTRA_SERVER_MESSAGE_ID = "serverMessageId"
        const val EXTRA_MESSAGE = "alert"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_PS = "ps"
        const val EXTRA_THUMBNAIL_ICON_URL_KEY = "smallIconURL"
        const val EXTRA_VIBRATE = "vibrate"
        const val EXTRA_LIGHTS = "lights"
        const val EXTRA_SOUND = "sound"
        const val EXTRA_CHANNEL_NAME = "NotificationChannel"
        const val EXTRA_THUMBNAIL_ICON_COLOR = "smallIconColor"
        const val EXTRA_LOGO_ICON_URL_KEY = "logoURL"
        const val EXTRA_LARGE_ICON_URL_KEY = "bigContentLogoURL"
        const val EXTRA_ONLY_PUSH = "onlyPush"
        const val EXTRA_PUSH_BIG_TITLE = "bigContentTitle"
        const val EXTRA_PUSH_BIG_MESSAGE = "bigContentText"
        const val EXTRA_CHL_SENT_AT = "chlSentAt"
        const val EXTRA_SET_WHEN = "setWhen"
        const val EXTRA_SESSION_KEY = "sessionKey"
        const val EXTRA_NEW_MESSAGES_AVAILABLE = "newMessagesAvailable"
    }
}
