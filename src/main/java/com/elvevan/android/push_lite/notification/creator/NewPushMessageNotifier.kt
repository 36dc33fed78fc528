/*
 * Builds and posts a system notification for an incoming push message. notify ignores the empty
 * push, downloads the thumbnail, small icon and large icon on an IO coroutine, and copies them
 * into a formed message. It then switches to the main thread, where the generator fills the
 * builder and the result is posted under the message id. cancel removes a notification by turning
 * its string id into a Long and then passing it through toModInt.
 */
package com.elvevan.android.push_lite.notification.creator

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.elvevan.android.push_lite.extentions.toModInt
import com.elvevan.android.push_lite.image.ImageDownloaderRepo
import com.elvevan.android.push_lite.notification.NotificationGenerator
import com.elvevan.android.push_lite.notification.entity.PushNotification
import com.elvevan.android.push_lite.notification.entity.PushNotificationFormed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NewPushMessageNotifier(
    private val context: Context,
    private val notifyGenerator: NotificationGenerator,
    private val imageDownloaderRepo: ImageDownloaderRepo
) {
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the scope, so later notify
     * calls still run.
     */
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun cancel(messageId: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // toLong throws NumberFormatException if messageId is not numeric.
        notificationManager.cancel(messageId.toLong().toModInt())
    }

    fun notify(message: PushNotification) {
        // The builder is created before the empty check, so it is tied to the message's channelId.
        val notificationBuilder = NotificationCompat.Builder(context, message.channelId)
        // This uses equals, so any push equal to emptyPush() is dropped.
        if (message == PushNotification.emptyPush()) {
            return
        }

        ioScope.launch {
            // The three downloads run one after another in the same coroutine.
            val thumbnailBitmap = imageDownloaderRepo.loadThumbnailIcon(message.thumbnailIconUrl)
            val smallIcon = imageDownloaderRepo.loadBitmap(message.smallIconUrl)
            val largeIcon = imageDownloaderRepo.loadBitmap(message.largeIconUrl)
            val updatedMessage = PushNotificationFormed.mapFromPushNotification(message)
                .copy(
                    thumbnail = thumbnailBitmap,
                    customSmallIcon = smallIcon,
                    customLargeIcon = largeIcon
                )
            // The message is generated and posted only after all three downloads have returned.
            withContext(Dispatchers.Main) {
                notificationManager.notify(
                    message.id,
                    notifyGenerator.generate(updatedMessage, notificationBuilder)
                )
            }
        }
    }
}
