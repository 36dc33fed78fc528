package com.elvevan.android.push_lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elvevan.android.push_lite.notification.dispatcher.proxy.LiteProxyDispatcher
import com.elvevan.android.push_lite.notification.entity.PushAction
import com.elvevan.android.push_lite.repo.push.remote.model.PushMessage

/**
 * Receives the SDK's broadcasts, which stay inside the app. Their actions are the configuration's
 * permissionsPrefix (the package name) followed by ".push_lite." and a name below; the app's
 * subclass is declared in its manifest with those actions.
 */
abstract class PushBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val value = intent.getStringExtra(EXTRA_VALUE)
        when (intent.action?.substringAfterLast('.')) {
            DEVICE_ADDRESS_UPDATED -> onDeviceAddressChanged(context, value)
            DEVICE_ADDRESS_UPDATE_FAILED -> onDeviceAddressProblems(context, value)
            NEW_RECEIVER_ID -> onStatusChanged(context, value)
            ERROR -> onError(context, value)
            HIDE_MESSAGE -> intent.getParcelableExtra<PushAction>(EXTRA_ACTION)?.let {
                LiteProxyDispatcher(context).notificationDispatcher.hideByAction(it)
            }
        }
    }

    /** The server gave the device a new address: the token that reaches it. */
    protected open fun onDeviceAddressChanged(context: Context, token: String?) {}

    /** A new push token was registered. */
    protected open fun onStatusChanged(context: Context, status: String?) {}

    protected open fun onError(context: Context, error: String?) {}

    /** Registration failed. */
    protected open fun onDeviceAddressProblems(context: Context, error: String?) {}

    companion object {
        const val DEVICE_ADDRESS_UPDATED = "DEVICE_ADDRESS_UPDATED"
        const val DEVICE_ADDRESS_UPDATE_FAILED = "DEVICE_ADDRESS_UPDATE_FAILED"
        const val NEW_RECEIVER_ID = "NEW_RECEIVER_ID"
        const val ERROR = "ERROR"
        const val HIDE_MESSAGE = "HIDE_MESSAGE"
        const val NEW_PUSH_MESSAGE = "NEW_PUSH_MESSAGE"
        const val SAVE_MESSAGES = "SAVE_MESSAGES"
        const val MESSAGES_READ = "MESSAGES_READ"
        const val EXTRA_VALUE = "value"
        const val EXTRA_ACTION = "action"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_MESSAGES = "messages"
        const val EXTRA_PUSH = "push"

        fun action(prefix: String, name: String) = "$prefix.push_lite.$name"

        private fun send(context: Context, prefix: String, name: String, fill: Intent.() -> Unit) {
            val intent = Intent(action(prefix, name)).setPackage(context.packageName).apply(fill)
            context.sendBroadcast(intent)
        }

        fun sendDeviceAddressUpdated(context: Context, prefix: String, deviceAddress: String) =
            send(context, prefix, DEVICE_ADDRESS_UPDATED) { putExtra(EXTRA_VALUE, deviceAddress) }

        fun sendDeviceAddressUpdateFailed(context: Context, prefix: String, error: String?) =
            send(context, prefix, DEVICE_ADDRESS_UPDATE_FAILED) { putExtra(EXTRA_VALUE, error) }

        fun sendNewReceiverId(context: Context, prefix: String, receiverId: String) =
            send(context, prefix, NEW_RECEIVER_ID) { putExtra(EXTRA_VALUE, receiverId) }

        fun sendError(context: Context, prefix: String, error: String?) =
            send(context, prefix, ERROR) { putExtra(EXTRA_VALUE, error) }

        /** A push that the SDK leaves to the app to show; messageId is "serverId:id". */
        fun sendNewPushMessage(context: Context, prefix: String, messageId: String, alert: String?, push: Bundle) =
            send(context, prefix, NEW_PUSH_MESSAGE) {
                putExtra(EXTRA_MESSAGE_ID, messageId).putExtra(EXTRA_VALUE, alert).putExtra(EXTRA_PUSH, push)
            }

        fun saveMessages(context: Context, prefix: String, messages: ArrayList<PushMessage>) =
            send(context, prefix, SAVE_MESSAGES) { putParcelableArrayListExtra(EXTRA_MESSAGES, messages) }

        fun messagesWereRead(context: Context, prefix: String, messageIds: ArrayList<String>) =
            send(context, prefix, MESSAGES_READ) { putStringArrayListExtra(EXTRA_MESSAGES, messageIds) }

        /** Asks the receiver to remove the notification that the action belongs to. */
        fun hideMessage(context: Context, prefix: String, action: PushAction) =
            send(context, prefix, HIDE_MESSAGE) { putExtra(EXTRA_ACTION, action) }
    }
}
