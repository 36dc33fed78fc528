/*
 * Handles actions tapped in notifications. Confirm and decline actions pass the serialized user,
 * the transaction id and the action string to NotificationsManager.processTransaction. The cancel
 * action passes a user id and a notification id to cancelNotification. Any exception, including
 * the one thrown by getAction on a null intent, is caught and logged.
 */
package ru.lorravel.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.pushes.NotificationsManager;

import tech.brisavik.sdk.core.PCUser;

public class NotificationActionsReceiver extends BroadcastReceiver implements Logger
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ms("onReceive()");
        i("Got intent: " + intent);

        try
        {
            String action = intent.getAction();
            if (action == null)
            {
                e("No action is specified");
                return;
            }

            // The action string itself is forwarded, so processTransaction learns which of the two
            // was chosen. If the user or the transaction id is missing, nothing happens.
            if (action.equals("pc_action_confirm_transaction_from_notification") || action.equals("pc_action_decline_transaction_from_notification"))
            {
                if (intent.hasExtra("data_user"))
                {
                    PCUser user = (PCUser) intent.getSerializableExtra("data_user");
                    String transactionId = intent.getStringExtra("data_transaction_id");
                    if (user != null && transactionId != null)
                        NotificationsManager.getInstance().processTransaction(user, transactionId, action);
                }
            }
            else if (action.equals("pc_action_cancel_notification"))
            {
                String userId = intent.getStringExtra("data_user_id");
                // Defaults to 0 when the extra is absent, and userId may be null. Both are passed
                // on without checks.
                int notificationId = intent.getIntExtra("data_notification_id", 0);
                NotificationsManager.getInstance().cancelNotification(userId, notificationId);
            }
        }
        catch (Exception e)
        {
            e("Caught exception while handling received intent", e);
        }
    }
}
