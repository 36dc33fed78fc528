/*
 * Same storage as IdsStorageDefault, with its own log tag and an add that limits how many
 * previously stored ids are carried over.
 */
package com.elvevan.android.push_lite.repo.push.local.messages.idsstorage

import android.content.SharedPreferences
import com.elvevan.android.push_lite.logger.Logger

internal class IdsStorageProcessed(
    private val sharedPreferences: SharedPreferences,
    private val storageId: String
) : IdsStorageDefault(sharedPreferences, storageId) {

    override val tag: String
        get() = TAG

    override fun addIdsSet(messageIds: Set<String>) {
        val ids: MutableSet<String> = messageIds.toMutableSet()
        if (sharedPreferences.contains(storageId)) {
            val storedIdSet = getStringSet(storageId)
            if (storedIdSet.isNotEmpty()) {
                // Trimming happens only when more than 50 ids are stored. For example, 60 stored
                // plus 2 new keeps 50 of the stored ids, picked by HashSet order rather than age,
                // plus the 2, for up to 52. With exactly 50 stored, nothing is dropped.
                if (storedIdSet.size > MAX_STORAGE_SIZE) {
                    Logger.d("$tag: max storage size more than $MAX_STORAGE_SIZE")
                    ids.addAll(storedIdSet.take(MAX_STORAGE_SIZE))
                } else {
                    ids.addAll(storedIdSet)
                }
            }
        }
        Logger.d("$tag: add ids to storage: $ids")
        putStringSet(storageId, ids)
    }

    companion object {
        const val TAG = "IdsStorageProcessed"
        const val MAX_STORAGE_SIZE = 50
    }
}
