package com.elvevan.android.push_lite.repo.push.remote

import android.content.Context
import com.elvevan.android.push_lite.RequestCallback
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.exception.PushServerInteractionException
import com.elvevan.android.push_lite.repo.push.remote.api.InMessageSend
import com.elvevan.android.push_lite.repo.push.remote.api.MessagesSync
import com.elvevan.android.push_lite.repo.push.remote.api.RegisterDevice
import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress

/**
 * The push server's calls. Each throws PushServerErrorException when the server can't be reached
 * or reports an error (register and sendMessage return the server's error fields instead), and
 * PushServerInteractionException when the device has no address yet.
 */
interface LitePushApi {
    @Throws(PushServerErrorException::class)
    fun register(context: Context, pushToken: String): RegisterDevice.Response

    @Throws(PushServerErrorException::class, PushServerInteractionException::class)
    fun getMessages(sessionKey: String?, syncToken: String?, serverId: String): MessagesSync.Response?

    @Throws(PushServerErrorException::class, PushServerInteractionException::class)
    fun getMessagesWithEnrichment(
        sessionKey: String?,
        syncToken: String?,
        serverId: String,
        geoMessageId: String?,
        longitude: String?,
        latitude: String?
    ): MessagesSync.Response?

    /** Returns the ids the server marked. */
    @Throws(PushServerErrorException::class, PushServerInteractionException::class)
    fun markMessagesAsRead(messageIds: Set<String>): Collection<String>

    @Throws(PushServerErrorException::class, PushServerInteractionException::class)
    fun markMessagesAsReceived(messageIds: Set<String>)

    /** Tells the server that a push reached the device through the push client pns. */
    @Throws(PushServerErrorException::class, PushServerInteractionException::class)
    fun markPushAsReceived(serverMessageId: String, serverId: String, pns: String?)

    @Throws(PushServerErrorException::class)
    fun resetCounterSync(deviceAddress: DeviceAddress?)

    @Throws(PushServerErrorException::class)
    fun sendMessage(content: String, isSystem: Boolean): InMessageSend.Response

    fun sendMessageAsync(
        content: String,
        isSystem: Boolean,
        callback: RequestCallback<InMessageSend.Response, PushServerErrorException>
    )
}
