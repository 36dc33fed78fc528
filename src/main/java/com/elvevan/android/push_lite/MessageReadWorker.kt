/*
 * Reports a message as read in the background through WorkManager. sendMessageRead enqueues a
 * one-time request carrying the id. When that request runs, the worker adds the normalized id to
 * the stored unread set and marks the whole set read on the server. It then broadcasts the ids the
 * server returns and clears the stored set.
 */
package com.elvevan.android.push_lite

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.exception.PushServerInteractionException
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.PushRepo
import javax.inject.Inject

internal class MessageReadWorker(
  context: Context,
  workerParameters: WorkerParameters
) :
    Worker(
        context,
        workerParameters
    ) {

  private val context: Context = context
  @Inject lateinit var pushRepo: PushRepo
  @Inject lateinit var configuration: Configuration

  /**
   * Injection happens in the constructor so pushRepo and configuration are set before doWork uses
   * them.
   */
  init {
    DaggerInjector.getOrCreateLibComponent(context)
        .inject(this)
  }

  private fun delegateIntent() {
    Logger.d("Handle ACTION_READ_MESSAGE")
    val data = inputData

    getMessageId(data)?.let { messageId ->
      val messageIds = hashSetOf(messageId)
      pushRepo.getLocalPreferences()
          .addUnreadMessageIds(messageIds)

      Logger.d("Run mark message as read messageIds = $messageIds")

      PushBroadcastReceiver.messagesWereRead(applicationContext, configuration.permissionsPrefix,
          ArrayList<String>(
              pushRepo.getRemoteApi()
                  .markMessagesAsRead(pushRepo.getLocalPreferences().getUnreadMessageIds())
          )
      )
      // Clearing comes last: if markMessagesAsRead throws, the stored ids stay and are sent again
      // with the next read event.
      pushRepo.getLocalPreferences().removeUnreadMessages()
    }
  }

  // Ids without a server part are prefixed with the primary server id
  private fun getMessageId(data: Data): String? {
    // Example: if primaryServerId were 7, "42" becomes "7:42" while "3:42" is kept as is. A
    // missing id gives null, and delegateIntent then does nothing.
    return data.getString(EXTRA_KEY_ID)
        ?.let {
          if (it.contains(":")) {
            it
          } else {
            "${configuration.primaryServerId}:$it"
          }

        }
  }

  override fun doWork(): Result {
    Logger.d("Start MessageReceiverWorker...")

    // Both push exception types end in Result.failure, so WorkManager does not retry; the error is
    // broadcast instead.
    try {
      delegateIntent()
      return Result.success()
    } catch (e: PushServerErrorException) {
      Logger.e("Message read handling failed " + e.message)
      PushBroadcastReceiver.sendError(context, configuration.permissionsPrefix, e.errorMessage)
      return Result.failure()
    } catch (e: PushServerInteractionException) {
      Logger.e("Message read handling failed " + e.message)
      PushBroadcastReceiver.sendError(context, configuration.permissionsPrefix, e.message)
      return Result.failure()
    }
  }

  companion object {

    private const val EXTRA_KEY_ID = "key.id"

    fun sendMessageRead(
      context: Context,
      messageId: String
    ) {
      val data = Data.Builder()
          .putString(EXTRA_KEY_ID, messageId)

      // No unique-work name or constraints are set, so each call enqueues an independent request.
      val request = OneTimeWorkRequest.Builder(MessageReadWorker::class.java)
          .setInputData(data.build())
          .build()
      WorkManager.getInstance(context)
          .enqueue(request)
    }
  }
}
