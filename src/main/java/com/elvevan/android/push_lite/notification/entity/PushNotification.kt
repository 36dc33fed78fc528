package com.elvevan.android.push_lite.notification.entity

/**
 * A push payload read by NotificationMapper; image fields hold URLs or drawable names.
 */
data class PushNotification(
    val messageIdMod: Int = 0,
    val msgId: String = "",
    val title: String? = null,
    val bigTitle: String? = null,
    val message: String = "",
    val bigContentText: String? = null,
    val chlSentAt: String? = null,
    val thumbnailIcon: String? = null,
    val logoIcon: String? = null,
    val largeIcon: String? = null,
    val lightsColor: Int = -1,
    val thumbnailColor: Int = -1,
    val actions: List<PushAction> = emptyList(),
    val deepLink: String? = null,
    val sound: String? = null,
    val vibrationPattern: List<Long> = emptyList(),
    val channelKey: String = "Default channel",
    val channelName: String = "Default channel",
    val extrasMap: Map<String, String?> = emptyMap()
) {
    /** The notification's id. */
    val id: Int get() = messageIdMod
    val channelId: String get() = channelKey
    val thumbnailIconUrl: String? get() = thumbnailIcon
    /** Shown as the large icon ("logoURL"). */
    val smallIconUrl: String? get() = logoIcon
    /** Shown as the big picture ("bigContentLogoURL"). */
    val largeIconUrl: String? get() = largeIcon

    companion object {
        fun emptyPush() = PushNotification()
    }
}
