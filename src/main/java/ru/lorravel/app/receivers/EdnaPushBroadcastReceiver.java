/*
 * Receives callbacks from the push library. A changed device address is forwarded as a new token
 * to a fresh PushManager, tagged with DeviceType.Edna. Status, error and address-problem callbacks
 * are only logged. A helper looks up or creates the notification channel and caches it in a field.
 */
package ru.lorravel.app.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.elvevan.android.push_lite.PushBroadcastReceiver;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;
import ru.lorravel.app.utils.pushes.PushManager;

import tech.brisavik.sdk.core.DeviceType;

/**
 * This is broadcast receiver to receive events from Edna
 */
public class EdnaPushBroadcastReceiver extends PushBroadcastReceiver implements Logger, ResourcesAccessor
{
    /**
     * Set after the first successful lookup or creation, so later calls to initNotificationChannel
     * return at once. It stays null if the NotificationManager service is unavailable, so the next
     * call tries again.
     */
    private NotificationChannel notificationChannel;

    @Override
    protected void onDeviceAddressChanged(Context context, String token)
    {
        ms("onDeviceAddressChanged, from Edna");
        new PushManager().onNewToken(token, DeviceType.Edna);
    }

    @Override
    protected void onStatusChanged(Context context, String status)
    {
        i("onStatusChanged: " + status);
    }

    @Override
    protected void onError(Context context, String error)
    {
        e("onError: " + error);
    }

    @Override
    protected void onDeviceAddressProblems(Context context, String error)
    {
        e("onDeviceAddressProblems: " + error);
    }

    private void initNotificationChannel(Context context)
    {
        if (notificationChannel != null)
            return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // An existing channel with this id is reused as it is. A new one, with high importance
            // and the localized notifications label, is created and registered only when none
            // exists.
            notificationChannel = notificationManager.getNotificationChannel("ru.lorravel.app");
            if (notificationChannel == null)
            {
                notificationChannel = new NotificationChannel("ru.lorravel.app",
                        context.getString(R.string.notifications),
                        NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
