/*
 * Holds a push's texts, channel settings, actions and deep link together with the decoded images
 * and priorities used to build the system notification. mapFromPushNotification fills only the
 * fields it copies from a PushNotification. The thumbnail therefore keeps ThumbnailIconId(0), both
 * bitmaps stay null and both priorities stay high unless they are set through copy.
 */
package com.elvevan.android.push_lite.notification.entity

import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.elvevan.android.push_lite.image.entity.ThumbnailImage

/**
 * A PushNotification with its images loaded, as NotificationGenerator draws it.
 */
internal data class PushNotificationFormed(
    val messageId: String,
    val channelId: String,
    val channelName: String,
    val title: String?,
    val message: String,
    val bigTitle: String?,
    val bigMessage: String?,
    val lights: Int,
    val thumbnailIconColor: Int,
    val vibration: List<Long>,
    val soundFileName: String?,
    val actions: List<PushAction>,
    val deepLink: String?,
    val thumbnail: ThumbnailImage = ThumbnailImage.ThumbnailIconId(0),
    val customSmallIcon: Bitmap? = null,
    val customLargeIcon: Bitmap? = null,
    val channelPriority: Int = NotificationManager.IMPORTANCE_HIGH,
    val priority: Int = NotificationCompat.PRIORITY_HIGH
) {
    /**
     * Read-only aliases for the three image fields, which the constructor names differently.
     */
    val thumbnailIcon: ThumbnailImage get() = thumbnail
    val smallIcon: Bitmap? get() = customSmallIcon
    val largeIcon: Bitmap? get() = customLargeIcon

    companion object {
        /**
         * The icon URLs and the push's numeric id are not copied. bigMessage comes from
         * bigContentText, and lights comes from lightsColor, whose default is -1.
         */
        fun mapFromPushNotification(push: PushNotification) = PushNotificationFormed(
            messageId = push.msgId,
            channelId = push.channelId,
            channelName = push.channelName,
            title = push.title,
            message = push.message,
            bigTitle = push.bigTitle,
            bigMessage = push.bigContentText,
            lights = push.lightsColor,
            thumbnailIconColor = push.thumbnailColor,
            vibration = push.vibrationPattern,
            soundFileName = push.sound,
            actions = push.actions,
            deepLink = push.deepLink
        )
    }
}
