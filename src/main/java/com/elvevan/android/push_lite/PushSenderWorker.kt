/*
 * Hands incoming push payloads to WorkManager and handles each one in a background worker.
 * onNewPush copies the payload's string values and the push service name into work input data,
 * then enqueues a one-time request. doWork rebuilds a Bundle from that data and rejects payloads
 * that fail the PushUtils check. Using local preferences to skip message ids already handled, it
 * records technical pushes, or shows new ones once per session key and passes full-content
 * messages to MessageReceiverWorker. Non-technical pushes are then acknowledged to the server and
 * to the push client.
 */
package com.elvevan.android.push_lite

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.PushRepo
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage
import com.elvevan.android.push_lite.utils.PushUtils
import javax.inject.Inject

internal class PushSenderWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    @Inject
    lateinit var pushRepo: PushRepo
    @Inject
    lateinit var configuration: Configuration
    @Inject
    lateinit var notificationDispatcher: NotificationDispatcher
    @Inject
    lateinit var waitingPushIdsStorage: IdsStorage

    init {
        // Injection runs in the constructor so every lateinit field is set before doWork reads it;
        // reading an unset one would throw UninitializedPropertyAccessException.
        DaggerInjector.getOrCreatePushComponent(context).inject(this)
    }

    companion object {
        private const val PUSH_ALERT = "alert"
        private const val PUSH_ONLY_SHORT_MESSAGE = "onlyPush"
        private const val PUSH_MESSAGE_ID = "messageId"
        private const val PUSH_SERVER_MESSAGE_ID = "serverMessageId"
        private const val PUSH_SERVER_CODE = "ps"
        private const val PUSH_SESSION_KEY = "sessionKey"
        private const val FORCE_DRAW_NOTIFICATION = "forceDrawNotification"
        private const val EXTRA_PNS_NAME = "extra.pns_name"

        fun onNewPush(context: Context, pnsName: String, incomeMessage: Bundle) {
            Logger.d("Send new push")
            val data = Data.Builder().apply {
                // Each value is read with getString, so any non-String value in the payload is
                // stored as null and reaches doWork as null.
                incomeMessage.keySet().forEach { key ->
                    putString(key, incomeMessage.getString(key))
                }
                // Written after the payload keys, so it overrides a payload key of the same name.
                putString(EXTRA_PNS_NAME, pnsName)
            }
            val request = OneTimeWorkRequest.Builder(PushSenderWorker::class.java)
                .setInputData(data.build())
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }

    // A technical push carries a session key but no alert text.
    private fun isTechnicalPush(pushMessage: Bundle): Boolean {
        val sessionKey = pushMessage.getString(PUSH_SESSION_KEY)
        val alert = pushMessage.getString(PUSH_ALERT)
        return sessionKey.isNullOrEmpty().not() && alert == null
    }

    private fun sendReceivedToServer(
        configServerKey: String,
        pushMessage: Bundle,
        pnsName: String?
    ) {
        val serverMessageId = pushMessage.getString(PUSH_SERVER_MESSAGE_ID)
        // Without a server message id there is nothing to mark on the server, but the push client
        // acknowledgement below still runs.
        if (serverMessageId != null) {
            Logger.d("Sending push received to server")
            try {
                pushRepo.remoteApi.markPushAsReceived(
                    serverMessageId,
                    configServerKey,
                    pnsName
                )
            } catch (e: Exception) {
                // A failed server call is only logged and does not change the work result.
                Logger.d("markPushAsReceived exception: $e")
            }
        } else {
            Logger.d("Empty serverMessageId, can`t send received to server")
        }
        if (pnsName != null) {
            // The acknowledgement goes through the client configured for the service that
            // delivered the push and passes the payload's message id.
            val pushClient = configuration.getPushClient(pnsName)
            pushClient.sendAck(context, pushMessage.getString(PUSH_MESSAGE_ID))
        } else {
            Logger.d("Empty serverMessageId, can`t send received to server")
        }
    }

    override fun doWork(): Result {
        Logger.d("Start PushSenderWorker...")
        // Turns the input map into key/value pairs; because every stored value is a String or
        // null, the getString reads below see the original payload strings.
        val message = bundleOf(*inputData.keyValueMap.toList().toTypedArray())
        if (PushUtils.isEdnaPush(message).not()) {
            Logger.d("Can`t find required params in push/data")
            return Result.failure()
        }
        val serverCode: String? = message.getString(PUSH_SERVER_CODE)
        val configServerKey = configuration.getServerId(serverCode)
        val serverMessageId: String? = message.getString(PUSH_SERVER_MESSAGE_ID)
        if (pushRepo.localPreferences.isPushReceived(serverMessageId).not()) {
            val sessionKey = message.getString(PUSH_SESSION_KEY)
            if (isTechnicalPush(message)) {
                // Technical pushes use their own received set, so a repeated technical push stops
                // here and skips MessageReceiverWorker scheduling.
                if (pushRepo.localPreferences.isTechnicalPushReceived(serverMessageId)) {
                    return Result.success()
                }
                Logger.d("Technical push $message is coming...")
                pushRepo.localPreferences.markTechnicalPushReceived(serverMessageId)
            } else {
                // Marked before showing, so a later delivery with the same id takes the
                // already-handled branch and is only acknowledged.
                pushRepo.localPreferences.markPushReceived(serverMessageId)
                // Only the first push for a session key is shown; later pushes sharing that key
                // are marked received but produce no notification or broadcast.
                if (pushRepo.localPreferences.containsSessionKey(sessionKey).not()) {
                    pushRepo.localPreferences.addSessionKey(sessionKey)
                    val alertText = message.getString(PUSH_ALERT)
                    Logger.d("New acme push message received: alertText = $alertText with data: $message")
                    // For server key "A" and message id "42" this gives "A:42"; a null id gives
                    // "A:null".
                    val uniqueMessageId: String = String.format("%s:%s", configServerKey, serverMessageId)
                    Logger.d("Show push bundle: $message")
                    val isShowPushInternal =
                        message.getString(FORCE_DRAW_NOTIFICATION).toBoolean()
                    Logger.d("Show push internal: $isShowPushInternal")
                    if (isShowPushInternal) {
                        notificationDispatcher.processRemoteMessage(message)
                    } else {
                        PushBroadcastReceiver.sendNewPushMessage(
                            context,
                            configuration.permissionsPrefix,
                            uniqueMessageId,
                            alertText,
                            message
                        )
                    }
                }
            }

            // A missing key or any value other than "true" counts as full content and schedules
            // MessageReceiverWorker.
            val isShortMessage =
                if (message.containsKey(PUSH_ONLY_SHORT_MESSAGE).not()) false
                else message.getString(PUSH_ONLY_SHORT_MESSAGE).toBoolean()

            if (isShortMessage) {
                Logger.d("Message without full content")
            } else {
                Logger.d("Message has full content")
                // The callback records the message id in waitingPushIdsStorage and does nothing
                // when the id is null.
                MessageReceiverWorker.sendMessageReceived(
                    context = context,
                    sessionKey = sessionKey,
                    serverId = configServerKey,
                    msgId = serverMessageId
                ) { if (serverMessageId != null) waitingPushIdsStorage.addId(serverMessageId) }
            }
        } else {
            Logger.d("push with same serverMessageId is already handled")
        }

        // Also runs for duplicates that reached the already-handled branch, so every non-technical
        // delivery is acknowledged again.
        if (isTechnicalPush(message).not()) {
            Logger.d("Sending push received (to server and cloud)")
            sendReceivedToServer(configServerKey, message, inputData.getString(EXTRA_PNS_NAME))
        }
        return Result.success()
    }
}
