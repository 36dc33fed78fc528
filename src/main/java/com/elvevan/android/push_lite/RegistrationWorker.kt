/*
 * Registers the device's push tokens with the server in a unique background job. register enqueues
 * the worker under a fixed name. doWork collects tokens from the configured push clients, sends
 * them to the server, stores any new device address and token in local preferences, and broadcasts
 * each change or the failure. When the stored device address, token and library version all match
 * afterwards, MessageReceiverWorker is started with no arguments.
 */
package com.elvevan.android.push_lite

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.exception.InvalidTokenException
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.PushRepo
import com.elvevan.android.push_lite.utils.PushUtils
import com.elvevan.android.push_lite.utils.Strings
import java.io.IOException
import javax.inject.Inject

internal class RegistrationWorker(
    private val context: Context,
    workerParameters: WorkerParameters
): Worker(context, workerParameters) {
    @Inject
    lateinit var pushRepo: PushRepo
    @Inject
    lateinit var configuration: Configuration

    init {
        // Injection in the constructor fills the lateinit fields before doWork runs.
        DaggerInjector.getOrCreateLibComponent(context).inject(this)
    }

    companion object {
        private const val WORKER_NAME = "com.elvevan.android.push_lite.RegistrationWorker"

        fun register(context: Context) {
            Logger.d("Start registration")
            val request = OneTimeWorkRequest.Builder(RegistrationWorker::class.java)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    WORKER_NAME,
                    ExistingWorkPolicy.KEEP,
                    request
                )
        }
    }

    private fun getPushToken(context: Context): String? {
        val pushClients: Map<String, PushClient> = configuration.getPushClients()
        val gcmClient = pushClients.get("gcm")
        // A lone "gcm" client sends its raw token. Otherwise a JSON map of client name to token is
        // sent, leaving out clients whose token failed. When no client yields a token, null is
        // returned instead.
        return if (pushClients.size == 1 && gcmClient != null) {
            try {
                // Only IOException is caught here; other exceptions from getToken pass up to
                // doWork.
                gcmClient.getToken(context)
            } catch (e: IOException) {
                Logger.e("Failed get token from FCM: ${e.message}")
                null
            }
        } else {
            val pushAddresses: MutableMap<String, String> = HashMap<String, String>(pushClients.size)
            for ((key, value) in pushClients) {
                try {
                    val token = value.getToken(context)
                    pushAddresses[key] = token
                } catch (e: IOException) {
                    Logger.e("Failed get token from $key: ${e.message}")
                }
            }
            // With clients "a" and "b" where "b" fails, the map holds only "a" and its JSON is
            // sent; if both fail, null is returned.
            if (pushAddresses.isEmpty()) null else PushUtils.pushAddressToJson(pushAddresses)
        }
    }

    /**
     * True only when a device address is stored and both the stored token and library version
     * equal the current ones; saveRegisterData is what writes these last two.
     */
    private fun verifyToSendMessageReceived(newPushToken: String): Boolean =
        pushRepo.localPreferences.deviceAddress != null  &&
                Strings.equals(pushRepo.localPreferences.getLocalPushToken(), newPushToken)
                && Strings.equals(pushRepo.localPreferences.libVersion, "3.5.2")

    private fun saveRegisterData(pushToken: String) {
        pushRepo.localPreferences.localPushToken = pushToken
        pushRepo.localPreferences.libVersion = "3.5.2"
    }

    override fun doWork(): Result {
        Logger.d("Start RegistrationWorker...")
        val pushToken = try {
            getPushToken(context = applicationContext)
        } catch (e: InvalidTokenException) {
            Logger.d("Current push token is invalid. ${e.message}")
            null
        }
        // With no token nothing is sent to the server, and the failure result ends the job without
        // retry.
        if (pushToken == null) {
            Logger.d("Cancel registration")
            return Result.failure()
        } else {
            Logger.d("Current push token: $pushToken")
            try {
                val reponse = pushRepo.remoteApi.register(applicationContext, pushToken)
                if (reponse.deviceAddress != null) {
                    // Stored and broadcast only when the address differs from the saved one, so
                    // repeated runs with the same reply stay silent.
                    if (reponse.deviceAddress != pushRepo.localPreferences.deviceAddress) {
                        Logger.d("Send device address updated deviceAddress: " + reponse.deviceAddress.deviceAddress)
                        pushRepo.localPreferences.deviceAddress = reponse.deviceAddress
                        PushBroadcastReceiver.sendDeviceAddressUpdated(context, configuration.permissionsPrefix, reponse.deviceAddress.deviceAddress)
                    }
                    // The token and version string are saved only when the token changed, so a
                    // stored token that already matches keeps whatever version was saved with it.
                    if (!Strings.equals(pushRepo.localPreferences.getLocalPushToken(), pushToken)) {
                        saveRegisterData(pushToken = pushToken)
                        Logger.d("Send new receiver id")
                        PushBroadcastReceiver.sendNewReceiverId(context, configuration.permissionsPrefix, pushToken)
                    }
                } else {
                    val serviceError: String? = reponse.serviceError
                    var errorValue: String? = null
                    // A service error takes precedence over the system error code; when neither is
                    // present, the failure broadcast carries null.
                    if (serviceError != null) {
                        errorValue = "response.serviceError: $serviceError"
                    } else {
                        if (reponse.systemError?.errorCode != null) {
                            errorValue = "response.systemError.errorCode: ${reponse.systemError?.errorCode}"
                        }
                    }
                    PushBroadcastReceiver.sendDeviceAddressUpdateFailed(context, configuration.permissionsPrefix, errorValue)
                }

                // Checked after saving, so a changed token has already been written; the check
                // still fails when the reply gave no device address and none was stored before.
                if (verifyToSendMessageReceived(pushToken)) {
                    Logger.d("Send message received force = false, serverId = null ")
                    // Every argument is null, so no session key, server id or message id is
                    // passed.
                    MessageReceiverWorker.sendMessageReceived(
                        context,
                        null,
                        null,
                        null,
                        null
                    )
                }
            } catch (e: PushServerErrorException) {
                Logger.e("Failed to complete token refresh: ${e.message}")
                PushBroadcastReceiver.sendDeviceAddressUpdateFailed(context, configuration.permissionsPrefix, "Failed to complete token refresh: ${e.message}")
                return Result.failure()
            }
            return Result.success()
        }
    }
}
