/*
 * Turns each server call into a request object and sends it through PushNetworkManager, which
 * posts it and decodes the JSON answer. Most answers then pass through checked, which throws when
 * the server reported an error. Calls that need the device address take it from the preference
 * store through address(). They throw PushServerInteractionException before any network use when
 * no address is stored. register and sendMessage skip checked and return the server's error fields
 * to the caller, and sendMessageAsync runs sendMessage on a private background thread.
 */
package com.elvevan.android.push_lite.repo.push.remote

import android.content.Context
import com.elvevan.android.push_lite.RequestCallback
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.exception.PushServerInteractionException
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore
import com.elvevan.android.push_lite.repo.push.remote.api.BaseResponse
import com.elvevan.android.push_lite.repo.push.remote.api.InMessageSend
import com.elvevan.android.push_lite.repo.push.remote.api.MessagesMark
import com.elvevan.android.push_lite.repo.push.remote.api.MessagesSync
import com.elvevan.android.push_lite.repo.push.remote.api.PushReceived
import com.elvevan.android.push_lite.repo.push.remote.api.RegisterDevice
import com.elvevan.android.push_lite.repo.push.remote.api.ResetNewMessageCounter
import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress
import java.util.concurrent.Executors

internal class LitePushApiImpl(
    context: Context,
    private val preferenceStore: PreferenceStore,
    private val configuration: Configuration,
    private val networkManager: PushNetworkManager
) : LitePushApi {

    /**
     * A single thread, so async sends run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Reading deviceUuid creates and stores an id on first use. The address is null before the
     * first registration and is passed as is.
     */
    override fun register(context: Context, pushToken: String): RegisterDevice.Response =
        networkManager.execute(
            RegisterDevice.Request(
                preferenceStore.deviceUuid, pushToken, LIB_VERSION, configuration.appId,
                preferenceStore.deviceAddress
            ), RegisterDevice.Response::decode
        )

    /**
     * Plain sync is the enriched call with no geo message id and no coordinates.
     */
    override fun getMessages(sessionKey: String?, syncToken: String?, serverId: String) =
        getMessagesWithEnrichment(sessionKey, syncToken, serverId, null, null, null)

    /**
     * The address is fetched before the request is built. serverId goes to the decoder, so every
     * returned id is prefixed with it.
     */
    override fun getMessagesWithEnrichment(
        sessionKey: String?,
        syncToken: String?,
        serverId: String,
        geoMessageId: String?,
        longitude: String?,
        latitude: String?
    ): MessagesSync.Response? = checked(
        networkManager.execute(
            MessagesSync.Request(address(), sessionKey, syncToken, geoMessageId, longitude, latitude)
        ) { MessagesSync.Response.decode(it, serverId) }
    )

    override fun markMessagesAsRead(messageIds: Set<String>): Collection<String> =
        mark(MessagesMark.READ, messageIds)

    override fun markMessagesAsReceived(messageIds: Set<String>) {
        mark(MessagesMark.RECEIVED, messageIds)
    }

    override fun markPushAsReceived(serverMessageId: String, serverId: String, pns: String?) {
        val request = PushReceived.Request.Builder(address())
            .receivedMessageIds(listOf(serverMessageId))
            .pns(pns)
            .build()
        checked(networkManager.execute(request, PushReceived.Response::decode))
    }

    /**
     * Takes the address from the caller rather than from address().
     */
    override fun resetCounterSync(deviceAddress: DeviceAddress?) {
        val request = ResetNewMessageCounter.Request.Builder(deviceAddress).build()
        checked(networkManager.execute(request, ResetNewMessageCounter.Response::decode))
    }

    override fun sendMessage(content: String, isSystem: Boolean): InMessageSend.Response {
        // Reads the stored address directly, so a null address is not rejected here the way
        // address() would reject it.
        val request = InMessageSend.Request.Builder(preferenceStore.deviceAddress, content)
            .systemType(isSystem)
            .build()
        return networkManager.execute(request, InMessageSend.Response::decode)
    }

    override fun sendMessageAsync(
        content: String,
        isSystem: Boolean,
        callback: RequestCallback<InMessageSend.Response, PushServerErrorException>
    ) {
        // The callback runs on the executor thread; onError gets the PushServerErrorException that
        // sendMessage throws.
        executor.execute {
            try {
                callback.onResult(sendMessage(content, isSystem))
            } catch (e: PushServerErrorException) {
                callback.onError(e)
            }
        }
    }

    /**
     * Shared by both mark calls; markMessagesAsReceived ignores the returned ids.
     */
    private fun mark(path: String, messageIds: Set<String>): List<String> =
        checked(networkManager.execute(MessagesMark.Request(path, address(), messageIds), MessagesMark.Response::decode))
            .messageIds

    private fun address(): DeviceAddress = preferenceStore.deviceAddress
        ?: throw PushServerInteractionException("The device is not registered yet")

    /** An answer with an error field becomes a PushServerErrorException. */
    private fun <T : BaseResponse> checked(response: T): T {
        // serviceError wins. With serviceError "E1" and a systemError, the exception carries "E1";
        // with only a systemError, its errorCode is used. With neither, the response is returned
        // unchanged.
        val error = response.serviceError ?: response.systemError?.errorCode
        if (error != null) throw PushServerErrorException(error)
        return response
    }

    companion object {
        private const val LIB_VERSION = "3.5.2"
    }
}
