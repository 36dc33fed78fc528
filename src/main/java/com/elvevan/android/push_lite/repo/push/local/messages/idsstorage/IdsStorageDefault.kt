/*
 * Keeps a set of message ids in SharedPreferences as one string under storageId, joined with ";".
 * Every read splits that string and drops empty pieces. Every write joins the whole set and
 * replaces the stored string through an asynchronous apply, so each change rewrites the full set.
 * Ids pass through a HashSet, so insertion order is lost. Subclasses can swap the log tag and
 * addIdsSet and reuse the protected getStringSet and putStringSet helpers.
 */
package com.elvevan.android.push_lite.repo.push.local.messages.idsstorage

import android.content.SharedPreferences
import android.text.TextUtils
import com.elvevan.android.push_lite.logger.Logger

internal open class IdsStorageDefault(
    private val sharedPreferences: SharedPreferences,
    private val storageId: String
) : IdsStorage {

    protected open val tag: String
        get() = TAG

    override fun addId(messageId: String) {
        Logger.d("$tag: add Id to storage: $messageId")
        addIdsSet(setOf(messageId))
    }

    /**
     * Returns an empty string when nothing is stored. Otherwise the id returned depends on HashSet
     * iteration order, not on when it was added.
     */
    override fun getNextId(): String {
        val messageId = getAllIds().firstOrNull()
        return messageId ?: ""
    }

    override fun getAllIds(): Set<String> {
        // A missing key reads as an empty string, which splits into one empty piece. The isEmpty
        // check discards that piece, so the result is an empty set.
        val splitStrings = sharedPreferences.getString(storageId, "")
            ?.split(SEPARATOR)
            ?: emptyList()
        val ids = HashSet<String>(splitStrings.size)
        for (splitString in splitStrings) {
            if (!TextUtils.isEmpty(splitString)) {
                ids.add(splitString)
            }
        }
        Logger.d("$tag: get ids set from storage: $ids")
        return ids
    }

    override fun addIdsSet(messageIds: Set<String>) {
        val ids: MutableSet<String> = messageIds.toMutableSet()
        // The contains check only saves work, because getStringSet already returns an empty set
        // for a missing key.
        if (sharedPreferences.contains(storageId)) {
            val storedIdSet = getStringSet(storageId)
            if (storedIdSet.isNotEmpty()) {
                ids.addAll(storedIdSet)
            }
        }
        Logger.d("$tag: add Ids to storage: $ids")
        putStringSet(storageId, ids)
    }

    override fun removeId(messageId: String) {
        val splitStrings = sharedPreferences.getString(storageId, "")?.split(SEPARATOR) ?: emptyList()
        val ids = HashSet<String>(splitStrings.size)
        for (splitString in splitStrings) {
            // Empty pieces also fall into the else branch, so the debug log can show blank
            // removals.
            if (!TextUtils.isEmpty(splitString) && splitString != messageId) {
                ids.add(splitString)
            } else {
                Logger.d("$tag: remove from storage: $splitString")
            }
        }

        putStringSet(storageId, ids)
    }

    override fun removeIds(messageIds: Set<String>) {
        val splitStrings = sharedPreferences.getString(storageId, "")?.split(SEPARATOR) ?: emptyList()
        val ids = HashSet<String>(splitStrings.size)
        for (splitString in splitStrings) {
            if (!TextUtils.isEmpty(splitString) && !messageIds.contains(splitString)) {
                ids.add(splitString)
            } else {
                Logger.d("$tag: remove from storage: $splitString")
            }
        }
        putStringSet(storageId, ids)
    }

    override fun removeAllIds() {
        Logger.d("$tag: remove all from storage")
        putStringSet(storageId, emptySet())
    }

    protected fun getStringSet(key: String): Set<String> {
        val splitStrings = sharedPreferences.getString(key, "")?.split(SEPARATOR) ?: emptyList()
        val ids = HashSet<String>(splitStrings.size)
        for (splitString in splitStrings) {
            if (!TextUtils.isEmpty(splitString)) {
                ids.add(splitString)
            }
        }
        return ids
    }

    protected fun putStringSet(key: String, strings: Set<String>) {
        // An id containing ";" would come back as two separate ids on the next read.
        val joinString: String = TextUtils.join(SEPARATOR, strings)
        sharedPreferences.edit().putString(key, joinString).apply()
    }

    companion object {
        private const val TAG = "IdsStorageDefault"
        private const val SEPARATOR = ";"
    }
}
