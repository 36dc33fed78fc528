package com.elvevan.android.push_lite.repo.push.local.messages

import android.content.SharedPreferences

/**
 * The ids of handled pushes under one key of the given preferences; a null id is never stored.
 */
internal open class MessagesStorage(
    private val sharedPreferences: SharedPreferences,
    private val key: String
) {
    fun contains(messageId: String?): Boolean =
        messageId != null && ids().contains(messageId)

    fun add(messageId: String?) {
        if (messageId != null) sharedPreferences.edit().putStringSet(key, ids() + messageId).apply()
    }

    private fun ids(): Set<String> = sharedPreferences.getStringSet(key, null) ?: emptySet()
}
