/*
 * Fills a caller-supplied NotificationCompat.Builder from a PushNotificationFormed and returns the
 * built Notification. On Android O and later it first makes sure the target channel exists. The
 * tap action and each extra action get a PendingIntent that starts the app's launcher activity and
 * then NotificationHandlingActivity, with the action attached as the "action" extra. A large
 * picture selects BigPictureStyle, otherwise BigTextStyle is used. The sound is taken from a raw
 * resource in the app package.
 */
package com.elvevan.android.push_lite.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.elvevan.android.push_lite.NotificationHandlingActivity
import com.elvevan.android.push_lite.image.entity.ThumbnailImage
import com.elvevan.android.push_lite.notification.entity.PushAction
import com.elvevan.android.push_lite.notification.entity.PushNotificationFormed

import kotlin.random.Random

internal class NotificationGenerator(private val context: Context) {
  /**
   * Sets lights, vibration and sound only when no channel with this id exists yet. An existing
   * channel is passed back to createNotificationChannel unchanged.
   */
  private fun createNotificationChannel(pushNotification: PushNotificationFormed) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    var notificationChannel = notificationManager.getNotificationChannel(pushNotification.channelId)
    if (notificationChannel == null) {
      val channelName: CharSequence = pushNotification.channelName
      val importance = pushNotification.channelPriority
      notificationChannel =
        NotificationChannel(pushNotification.channelId, channelName, importance)
      val audioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
      // -1 means no light colour; generate uses the same -1 check for setLights.
      if (pushNotification.lights != -1) {
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = pushNotification.lights
      }
      notificationChannel.enableVibration(true)
      val vibration: List<Long> = pushNotification.vibration
      val vibrationLongArray = vibration.toLongArray()
      // An empty list leaves vibration on with the system's default pattern.
      if (vibrationLongArray.isNotEmpty()) {
        notificationChannel.vibrationPattern = vibrationLongArray
      }
      notificationChannel.setSound(getSoundUri(pushNotification), audioAttributes)
    }
    notificationManager.createNotificationChannel(notificationChannel)
  }

  /**
   * Returns null when the package has no launcher activity.
   */
  private fun generateLauncherIntent(): Intent? {
    val packageName = context.packageName
    return context.packageManager.getLaunchIntentForPackage(packageName)
      ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
  }

  private fun getSoundUri(pushNotification: PushNotificationFormed): Uri {
    return Uri.parse("android.resource://" + context.packageName + "/raw/" + pushNotification.soundFileName)
  }

  fun generate(
    pushNotification: PushNotificationFormed,
    notificationBuilder: NotificationCompat.Builder
  ): Notification {
    // Notification channels exist only from API 26 (O).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(pushNotification)
    }

    when (val icon = pushNotification.thumbnailIcon) {
      is ThumbnailImage.ThumbnailIconCompat -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        notificationBuilder.setSmallIcon(icon.iconCompat)
      } else {
        notificationBuilder.setSmallIcon(context.applicationInfo.icon)
      }
      is ThumbnailImage.ThumbnailIconId -> notificationBuilder.setSmallIcon(icon.iconRes)
    }

    notificationBuilder
      .setContentTitle(pushNotification.title)
      .setContentText(pushNotification.message)
      .setTicker(pushNotification.message)
      .setVibrate(pushNotification.vibration.toLongArray())

    if (pushNotification.lights != -1) {
      notificationBuilder.setLights(pushNotification.lights, DEFAULT_LIGHTS_DELAY, DEFAULT_LIGHTS_DELAY)
    }

    // -1 means no accent colour was given.
    if (pushNotification.thumbnailIconColor != -1) {
      notificationBuilder.color = pushNotification.thumbnailIconColor
    }

    // getActivities puts the last intent on top, so NotificationHandlingActivity opens above the
    // launcher activity. A random request code keeps each PendingIntent distinct, so one action's
    // extra does not replace another's. FLAG_IMMUTABLE is applied only from API 23.
    for (action in pushNotification.actions) {
      val resultIntent = Intent(context, NotificationHandlingActivity::class.java)
        .putExtra("action", action)
      val newIntent = generateLauncherIntent()?.putExtra("action", action)
      val resultPendingIntent =
        PendingIntent.getActivities(
          context,
          Random.nextInt(0, Int.MAX_VALUE),
          arrayOf(newIntent, resultIntent),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
      val notificationAction = NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send, action.title, resultPendingIntent
      ).build()
      notificationBuilder.addAction(notificationAction)
    }

    // A tap on the notification body sends a deep-link action built from the message id and link.
    val defaultAction = PushAction.DeepLinkAction(pushNotification.messageId, pushNotification.deepLink)

    val clickIntent = Intent(context, NotificationHandlingActivity::class.java)
      .putExtra("action", defaultAction)
    val newIntent = generateLauncherIntent()?.putExtra("action", defaultAction)

    val clickPendingIntent = PendingIntent.getActivities(
      context, Random.nextInt(0, Int.MAX_VALUE), arrayOf(newIntent, clickIntent),
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
    )

    notificationBuilder.setContentIntent(clickPendingIntent)
    // With a large picture, the collapsed view shows smallIcon, or the picture itself if smallIcon
    // is null. bigLargeIcon(null) hides that icon when the view is expanded.
    if (pushNotification.largeIcon != null) {
      val small = pushNotification.smallIcon ?: pushNotification.largeIcon
      notificationBuilder.setLargeIcon(small)

      notificationBuilder.setStyle(NotificationCompat.BigPictureStyle()
        .bigPicture(pushNotification.largeIcon)
        .bigLargeIcon(null)
        .setBigContentTitle(pushNotification.bigTitle?: pushNotification.title)
        .setSummaryText(pushNotification.bigMessage ?: pushNotification.message)
      )
    } else {
      val small = pushNotification.smallIcon
      if (small != null) {
        notificationBuilder.setLargeIcon(small)
      }

      // Without a picture the expanded view shows the full text, and bigTitle or bigMessage fall
      // back to the normal title and message.
      notificationBuilder.setStyle(NotificationCompat.BigTextStyle()
        .setBigContentTitle(pushNotification.bigTitle ?: pushNotification.title)
        .bigText(pushNotification.bigMessage ?: pushNotification.message)
      )
    }

    notificationBuilder
      .setPriority(pushNotification.priority)
      .setAutoCancel(true)
      .setSound(getSoundUri(pushNotification))
      .build()

    return notificationBuilder.build()
  }

  companion object {
    /**
     * Milliseconds the light stays on and then off in each flash cycle.
     */
    private const val DEFAULT_LIGHTS_DELAY = 1000
  }
}
