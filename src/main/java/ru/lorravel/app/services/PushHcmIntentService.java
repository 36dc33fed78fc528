/*
 * Receives HMS push messages through the push library's Huawei base service. Token updates go only
 * to the base class.
 */
package ru.lorravel.app.services;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.elvevan.android.push_lite.huawei.HcmPushService;
import com.huawei.hms.push.RemoteMessage;

import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;
import ru.lorravel.app.utils.pushes.PushManager;

/** This is implementation of intent service to get registration tokens and push messages tool HMS */
public class PushHcmIntentService extends HcmPushService implements Logger, ResourcesAccessor
{
    @Override
    public void onNewToken(String newToken)
    {
        super.onNewToken(newToken);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        // When the app's notifications are disabled, the message skips both the base class and
        // PushManager. Otherwise the base class runs first, then PushManager handles the map from
        // getDataOfMap.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled())
        {
            super.onMessageReceived(remoteMessage);
            new PushManager().handleMessage(remoteMessage.getDataOfMap());
        }
    }
}
