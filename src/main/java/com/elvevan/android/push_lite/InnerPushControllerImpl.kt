/*
 * Implements the push controller by routing each call to the repository's local preferences, to
 * its remote API, or to WorkManager workers. Device identity lives in local preferences. Setting a
 * uid or running init schedules registration only when a uuid is stored. A message refresh runs
 * only once a device address exists. init acts only in the main process; in any other process it
 * returns before touching logging or registration.
 */
package com.elvevan.android.push_lite

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.repo.location.LocationProvider
import com.elvevan.android.push_lite.repo.push.PushRepo
import com.elvevan.android.push_lite.repo.push.remote.api.InMessageSend
import com.elvevan.android.push_lite.utils.CommonUtils

internal open class InnerPushControllerImpl(
  context: Context,
  private val pushRepo: PushRepo
) : IPushController {

  private val appContext: Context = context.applicationContext
  override var locationProvider: LocationProvider? = null

  /**
   * Finds this process's name by matching its pid among the running app processes. It yields an
   * empty string if that list is null or no entry matches, which makes init treat the process as
   * secondary.
   */
  private val currentProcessName: String
    get() {
      var processName = ""
      val pid = Process.myPid()
      val mActivityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

      mActivityManager.runningAppProcesses?.forEach {
        if (it.pid == pid) {
          processName = it.processName
          return processName
        }
      }
      return processName
    }

  override val deviceAddress: String?
    get() {
      Logger.d("Call getDeviceAddress")
      return pushRepo.getLocalPreferences()?.getDeviceAddress()?.deviceAddress
    }

  override val version: String
    get() = "3.5.2"

  override var deviceUid: String
    get() {
      Logger.d("Call getDeviceUid")
      return pushRepo.getLocalPreferences().getDeviceUuid()
    }
    set(value) {
      Logger.d("Call setDeviceUid: %s", value)
      pushRepo.getLocalPreferences().setDeviceUuid(value)
      // The value is read back after storing, so registration is scheduled only when preferences
      // hold a non-null uuid.
      if (pushRepo.getLocalPreferences().getDeviceUuid() == null) {
        Logger.d("Can`t perform notifyMessageUpdateNeeded due empty deviceUuid")
      } else {
        Logger.d("start RegistrationWorker.register")
        RegistrationWorker.register(appContext)
      }
    }

  init {
    Logger.d("Push controller created")
  }

  override fun init() {
    // Only the application's main process performs initialization
    val packageName = appContext.applicationInfo.processName
    // A process whose name differs from the application's process name, or an empty lookup result,
    // stops here, so no registration is scheduled from it.
    if (currentProcessName != packageName) {
      Logger.d("Stop init. Another process is coming.")
      return
    }

    Logger.d("Call init")

    // The manifest meta-data flag switches logging and defaults to off. Lines logged earlier in
    // init use whatever setting Logger held before.
    Logger.isLoggable =
        CommonUtils.getMetaData(appContext).getBoolean("com.pushserver.android.logs", false)

    if (pushRepo.getLocalPreferences().getDeviceUuid() == null) {
      Logger.d("Can`t perform init due empty deviceUuid")
    } else {
      Logger.d("start RegistrationWorker.register")
      RegistrationWorker.register(appContext)
    }

  }

  override fun setLogPrefix(logPrefix: String) {
    Logger.TAG_PREFIX = logPrefix
  }

  override fun notifyMessageRead(messageId: String) {
    Logger.d("Call notifyMessageRead: %s", messageId)
    MessageReadWorker.sendMessageRead(appContext, messageId)
  }

  override fun notifyMessageUpdateNeeded() {
    Logger.d("Call notifyMessageUpdateNeeded")
    // No refresh is queued until a device address is stored; otherwise a receiver worker is
    // enqueued with all four optional arguments null.
    if (pushRepo.getLocalPreferences().getDeviceAddress() == null) {
      Logger.d("Can`t perform notifyMessageUpdateNeeded due empty deviceAddress")
    } else {
      Logger.d("Send message received force = true, serverId = null ")
      MessageReceiverWorker.sendMessageReceived(appContext, null, null, null, null)
    }
  }

  @Throws(PushServerErrorException::class)
  override fun resetCounterSync() {
    Logger.d("Call resetCounterSync")
    // Passes the stored device address straight to the remote API; server errors propagate to the
    // caller as PushServerErrorException.
    pushRepo.getRemoteApi().resetCounterSync(pushRepo.getLocalPreferences().getDeviceAddress())
  }

  @Throws(PushServerErrorException::class)
  override fun sendMessage(content: String, isSystem: Boolean): InMessageSend.Response {
    Logger.d("Call sendMessage: content = $content isSystem =$isSystem")
    return pushRepo.getRemoteApi().sendMessage(content, isSystem)
  }

  override fun sendMessageAsync(
    content: String,
    isSystem: Boolean,
    callback: RequestCallback<InMessageSend.Response, PushServerErrorException>
  ) {
    Logger.d("Call sendMessageAsync: content = $content isSystem =$isSystem")
    // The wrapper forwards each outcome to the caller's callback unchanged.
    pushRepo.getRemoteApi()
        .sendMessageAsync(content, isSystem, object : RequestCallback<InMessageSend.Response, PushServerErrorException> {
          override fun onError(error: PushServerErrorException) {
            callback.onError(error)
          }

          override fun onResult(result: InMessageSend.Response) {
            callback.onResult(result)
          }

        })
  }

}
