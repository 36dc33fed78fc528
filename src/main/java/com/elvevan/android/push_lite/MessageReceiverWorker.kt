/*
 * Pulls push messages from the push server for one server id and reports what arrived or was read
 * to the app through PushBroadcastReceiver broadcasts. sendMessageReceived enqueues the worker as
 * unique work; doWork skips ids already processed and otherwise lets doSync choose the plain or
 * enrichment sync by configuration. Both syncs page through the server with a sync token persisted
 * per server id. Each page stores messages, moves their short ids from waiting to processed
 * storage, and any id still waiting afterwards triggers another full sync. Server exceptions
 * become a failed result plus an error broadcast.
 */
package com.elvevan.android.push_lite

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.exception.PushServerInteractionException
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.PushRepo
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage
import com.elvevan.android.push_lite.repo.push.remote.model.PushMessage
import javax.inject.Inject

class MessageReceiverWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    companion object {
        private const val MESSAGE_RECEIVER_WORKER_NAME = "MessageReceiverWorkerName"
        private const val EXTRA_KEY_SESSION = "key.session"
        private const val EXTRA_KEY_SERVER_ID = "key.serverId"
        private const val EXTRA_KEY_ID = "key.id"
        private const val EXTRA_KEY_GEO_ID = "key.geo.id"

        /**
         * get() blocks the calling thread until WorkManager reports the enqueue result, so this
         * call does not return before the work is accepted or rejected.
         */
        fun sendMessageReceived(context: Context, sessionKey: String?, serverId: String?, msgId: String?, immediatelyAfterEnqueueCallback: (() -> Unit)?) {
            val data = Data.Builder()
                .putString(EXTRA_KEY_SESSION, sessionKey)
                .putString(EXTRA_KEY_SERVER_ID, serverId)
                .putString(EXTRA_KEY_ID, msgId)
                .build()
            val request = OneTimeWorkRequestBuilder<MessageReceiverWorker>()
                .setInputData(data)
                .build()
            // With KEEP, a request made while work of this name is still pending or running is
            // dropped, input data included, so its session, server and message id are not used.
            val state = WorkManager.getInstance(context)
                .enqueueUniqueWork(MESSAGE_RECEIVER_WORKER_NAME, ExistingWorkPolicy.KEEP, request)
                .result
                .get()
            // The callback runs only when the enqueue operation succeeds. A failed enqueue throws
            // from get().
            if (state is Operation.State.SUCCESS) {
                immediatelyAfterEnqueueCallback?.invoke()
            }
            Logger.d("Current worker state: $state")
        }
    }

    @Inject
    lateinit var configuration: Configuration

    @Inject
    lateinit var pushRepo: PushRepo

    /**
     * Short ids whose sync is still expected; sync removes delivered ids and keeps syncing while
     * nextId returns a non-empty id.
     */
    @Inject
    lateinit var waitingPushIdsStorage: IdsStorage

    /**
     * Short ids already delivered by the server; doWork compares the raw input message id against
     * these before syncing.
     */
    @Inject
    lateinit var pushProcessedIdsStorage: IdsStorage

    @Inject
    lateinit var pushController: IPushController

    init {
        // Injection runs while WorkManager constructs the worker, so every lateinit field is set
        // before doWork reads it.
        DaggerInjector.getOrCreateLibComponent(context).inject(this)
    }

    private fun delegateIntent() {
        Logger.d("Handle ACTION_RECEIVED_MESSAGE")
        val extras = inputData
        doSync(extras)
    }

    /**
     * An empty list does nothing; otherwise local unread messages are cleared and the ids are
     * broadcast as a copied ArrayList.
     */
    private fun storeReadMessages(readMessageIds: List<String>) {
        if (readMessageIds.isNotEmpty()) {
            pushRepo.localPreferences.removeUnreadMessages()
            Logger.d("Read message ids: $readMessageIds")
            PushBroadcastReceiver.messagesWereRead(
                applicationContext,
                configuration.permissionsPrefix,
                ArrayList(readMessageIds)
            )
        }
    }

    /**
     * The new ids join the locally kept received set, the whole accumulated set is reported, and
     * only then is it cleared. If the report throws, the clear is skipped and the ids stay for a
     * later report.
     */
    private fun storeReceivedMessages(readMessages: List<PushMessage>) {
        if (readMessages.isNotEmpty()) {
            Logger.d("Received message ids count: [${readMessages.size}] ")
            pushRepo.localPreferences.addReceivedMessageIds(readMessages.map { it.messageId }.toHashSet())
            pushRepo.remoteApi.markMessagesAsReceived(pushRepo.localPreferences.receivedMessageIds)
            pushRepo.localPreferences.removeReceivedMessages()

            PushBroadcastReceiver.saveMessages(
                applicationContext,
                configuration.permissionsPrefix,
                ArrayList(readMessages)
            )
        }
    }

    /**
     * Each loop step is one request with the current token; a null response ends the loop, and a
     * null needYetAnotherRequest counts as false.
     */
    private fun sync(sessionKey: String?, serverId: String) {
        Logger.d("Sync: sessionKey = $sessionKey serverId = $serverId")

        var syncToken = pushRepo.localPreferences.getSyncToken(serverId)
        var needRequestAgain = true
        while (needRequestAgain) {
            Logger.d("Sync one step: sessionKey = $sessionKey syncToken = $syncToken serverId = $serverId")
            val received = pushRepo.remoteApi.getMessages(sessionKey, syncToken, serverId)
            Logger.d("syncOneStep received: $received")

            if (received != null) {
                storeReceivedMessages(received.pushMessages)
                storeReadMessages(received.readMessageIds)

                needRequestAgain = received.needYetAnotherRequest?.let {
                    it
                } ?: false
                if (needRequestAgain) {
                    Logger.d("doSync: has more messages")
                }
                // The token is replaced and persisted only for a real value, so a missing token or
                // the text "null" keeps the current one, and the next request or run resumes from
                // it.
                if (received.nextSyncToken != null && received.nextSyncToken != "null") {
                    syncToken = received.nextSyncToken
                    pushRepo.localPreferences.setSyncToken(syncToken, serverId)
                }

                val allFullFormatIds = received.pushMessages.map { it.messageId }
                // The short id is the text after the last colon: "a:b:42" becomes "42", and an id
                // without a colon stays whole.
                val allShortFormatIds = allFullFormatIds.map { it.split(":").last() }.toSet()
                pushProcessedIdsStorage.addIdsSet(allShortFormatIds)
                waitingPushIdsStorage.removeIds(allShortFormatIds)
            } else {
                needRequestAgain = false
                Logger.d("doSync: has no more messages")
            }

            Logger.d("doSync: step finished")
        }

        // Once paging ends, one waiting id is removed and a full sync starts again; each recursive
        // call repeats this check, so the call depth grows with every id still waiting.
        val waitedId = waitingPushIdsStorage.nextId
        if (waitedId.isNotEmpty()) {
            Logger.d("doSync: repeat by waiting in storage (nextId = $waitedId)")
            waitingPushIdsStorage.removeId(waitedId)
            sync(sessionKey, serverId)
        }
    }

    /**
     * Follows the same paging, token and id bookkeeping as sync, but each request also carries the
     * geo message id and the device location.
     */
    private fun syncWithEnrichment(sessionKey: String?, serverId: String, grabGeoMessageId: String?) {
        Logger.d("SyncWithEnrichment: sessionKey = $sessionKey serverId = $serverId")

        var syncToken = pushRepo.localPreferences.getSyncToken(serverId)
        var needRequestAgain = true
        while (needRequestAgain) {
            // The location is read on every step, so each page request sends the latest fix; with
            // no provider or no fix, longitude and latitude go as null.
            val location = pushController.locationProvider?.location
            val longitude = location?.longitude?.run { toString() }
            val latitude = location?.latitude?.run { toString() }

            Logger.d("Sync one step with enrichment: sessionKey = $sessionKey syncToken = $syncToken serverId = $serverId " +
                    "geoMessageId = $grabGeoMessageId longitude = $longitude latitude = $latitude")
            val received = pushRepo.remoteApi.getMessagesWithEnrichment(sessionKey, syncToken, serverId, grabGeoMessageId, longitude, latitude)
            Logger.d("syncOneStep received: $received")

            if (received != null) {
                storeReceivedMessages(received.pushMessages)
                storeReadMessages(received.readMessageIds)

                needRequestAgain = received.needYetAnotherRequest?.let {
                    it
                } ?: false
                if (needRequestAgain) {
                    Logger.d("doSync: has more messages")
                }
                if (received.nextSyncToken != null && received.nextSyncToken != "null") {
                    syncToken = received.nextSyncToken
                    pushRepo.localPreferences.setSyncToken(syncToken, serverId)
                }

                val allFullFormatIds = received.pushMessages.map { it.messageId }
                val allShortFormatIds = allFullFormatIds.map { it.split(":").last() }.toSet()
                pushProcessedIdsStorage.addIdsSet(allShortFormatIds)
                waitingPushIdsStorage.removeIds(allShortFormatIds)
            } else {
                needRequestAgain = false
                Logger.d("doSync: has no more messages")
            }

            Logger.d("doSync: step finished")
        }

        val waitedId = waitingPushIdsStorage.nextId
        if (waitedId.isNotEmpty()) {
            Logger.d("doSyncWithEnv: repeat by waiting in storage (nextId = $waitedId)")
            waitingPushIdsStorage.removeId(waitedId)
            syncWithEnrichment(sessionKey, serverId, grabGeoMessageId)
        }
    }

    fun doSync(extras: Data) {
        val sessionKey = extras.getString(EXTRA_KEY_SESSION)
        // Without a server id in the input data, the configured primary server is synced.
        val serverId = extras.getString(EXTRA_KEY_SERVER_ID) ?: configuration.primaryServerId

        Logger.d("Run sync with serverId = $serverId, sessionKey = $sessionKey")
        if (configuration.isEnableMessagesEnrichment) {
            // This key is read only on the enrichment path; the plain path ignores it.
            val grabGeoMessageId = extras.getString(EXTRA_KEY_GEO_ID)
            syncWithEnrichment(sessionKey, serverId, grabGeoMessageId)
        } else {
            sync(sessionKey, serverId)
        }
    }

    /**
     * An already processed id still counts as success, so WorkManager records the run as finished.
     * Only the two server exceptions become failure, with no retry; any other exception leaves
     * this method.
     */
    override fun doWork(): Result {
        Logger.d("Start MessageReceiverWorker...")
        try {
            // check if message was already processed
            val messageId = inputData.getString(EXTRA_KEY_ID)
            if (pushProcessedIdsStorage.allIds.contains(messageId)) {
                Logger.d("message was already processed (id = $messageId)")
                return Result.success()
            }

            delegateIntent()
            return Result.success()
        } catch (e: PushServerErrorException) {
            Logger.e("Message receive handling failed ${e.message}")
            // The two exceptions report different texts: errorMessage here and the exception
            // message below.
            PushBroadcastReceiver.sendError(context, configuration.permissionsPrefix, e.errorMessage)
            return Result.failure()
        } catch (e: PushServerInteractionException) {
            Logger.e("Message receive handling failed ${e.message}")
            PushBroadcastReceiver.sendError(context, configuration.permissionsPrefix, e.message)
            return Result.failure()
        }
    }
}
