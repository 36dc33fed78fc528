/*
 * Keeps the SDK's device state in one private SharedPreferences file. It stores plain strings for
 * the device id, address, token and library version, and string sets for ids waiting to be
 * reported. It also keeps per-server sync tokens and three id stores that share the file under
 * their own keys. Every write goes through apply, so later reads see the value at once while the
 * disk write happens in the background.
 */
package com.elvevan.android.push_lite.repo.push.local

import android.content.Context
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.local.messages.MessagesStorage
import com.elvevan.android.push_lite.repo.push.local.messages.TechnicalMessageStorage
import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress
import java.util.UUID

internal class LitePreferenceStore(context: Context, configuration: Configuration) : PreferenceStore {

    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * The received-push and session-key stores differ only in their key, so their ids never mix.
     */
    private val receivedPushes = MessagesStorage(prefs, "ReceivedPushes")
    private val technicalPushes = TechnicalMessageStorage(prefs)
    private val sessionKeys = MessagesStorage(prefs, "SessionKeys")

    /**
     * The first read makes and keeps a random id, so a new installation registers as a new
     * device.
     */
    override fun getDeviceUuid(): String =
        prefs.getString(DEVICE_UUID, null)
            ?: UUID.randomUUID().toString().also { setDeviceUuid(it) }

    /**
     * Passing null removes the key, so the next getDeviceUuid makes a fresh random id.
     */
    override fun setDeviceUuid(deviceUuid: String?) {
        prefs.edit().putString(DEVICE_UUID, deviceUuid).apply()
    }

    /**
     * Only the address string is kept. It is wrapped back into a DeviceAddress on read, and the
     * result is null when the key is absent.
     */
    override fun getDeviceAddress(): DeviceAddress? =
        prefs.getString(DEVICE_ADDRESS, null)?.let { DeviceAddress(it) }

    override fun setDeviceAddress(deviceAddress: DeviceAddress?) {
        prefs.edit().putString(DEVICE_ADDRESS, deviceAddress?.deviceAddress).apply()
    }

    override fun getLocalPushToken(): String? = prefs.getString(PUSH_TOKEN, null)

    override fun setLocalPushToken(localPushToken: String?) {
        prefs.edit().putString(PUSH_TOKEN, localPushToken).apply()
    }

    override fun getLibVersion(): String? = prefs.getString(LIB_VERSION, null)

    override fun setLibVersion(libVersion: String?) {
        prefs.edit().putString(LIB_VERSION, libVersion).apply()
    }

    override fun addUnreadMessageIds(messageIds: Set<String>) = addIds(UNREAD, messageIds)

    override fun getUnreadMessageIds(): Set<String> = ids(UNREAD)

    override fun removeUnreadMessages() {
        prefs.edit().remove(UNREAD).apply()
    }

    override fun addReceivedMessageIds(messageIds: Set<String>) = addIds(RECEIVED, messageIds)

    override fun getReceivedMessageIds(): Set<String> = ids(RECEIVED)

    override fun removeReceivedMessages() {
        prefs.edit().remove(RECEIVED).apply()
    }

    /**
     * Each server has its own token under "syncToken." plus its id, so server "primary" reads
     * "syncToken.primary".
     */
    override fun getSyncToken(serverId: String): String? = prefs.getString(SYNC_TOKEN + serverId, null)

    override fun setSyncToken(syncToken: String?, serverId: String) {
        prefs.edit().putString(SYNC_TOKEN + serverId, syncToken).apply()
    }

    /**
     * A null id is never reported as received, and marking it does nothing.
     */
    override fun isPushReceived(serverMessageId: String?) = receivedPushes.contains(serverMessageId)

    override fun markPushReceived(serverMessageId: String?) = receivedPushes.add(serverMessageId)

    override fun isTechnicalPushReceived(serverMessageId: String?) =
        technicalPushes.contains(serverMessageId)

    override fun markTechnicalPushReceived(serverMessageId: String?) =
        technicalPushes.add(serverMessageId)

    override fun containsSessionKey(sessionKey: String?) = sessionKeys.contains(sessionKey)

    override fun addSessionKey(sessionKey: String?) = sessionKeys.add(sessionKey)

    /**
     * An absent key reads as an empty set.
     */
    private fun ids(key: String): Set<String> = prefs.getStringSet(key, null) ?: emptySet()

    /**
     * Merges with the stored ids, so adding {"a","b"} to {"b"} stores {"a","b"}. The union is a
     * new set, and the set read from the preferences is not changed in place.
     */
    private fun addIds(key: String, messageIds: Set<String>) {
        prefs.edit().putStringSet(key, ids(key) + messageIds).apply()
    }

    companion object {
        private const val PREFERENCES = "com.elvevan.android.push_lite.preferences"
        private const val DEVICE_UUID = "deviceUuid"
        private const val DEVICE_ADDRESS = "deviceAddress"
        private const val PUSH_TOKEN = "localPushToken"
        private const val LIB_VERSION = "libVersion"
        private const val UNREAD = "unreadMessageIds"
        private const val RECEIVED = "receivedMessageIds"
        private const val SYNC_TOKEN = "syncToken."
    }
}
