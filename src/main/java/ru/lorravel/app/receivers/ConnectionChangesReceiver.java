/*
 * Reacts to connectivity broadcasts by passing the current online state to the view model of the
 * visible MainActivity. The very first broadcast this receiver instance gets is skipped. The
 * counter is per instance, so the skip happens once for each receiver object. Any exception is
 * caught and logged, not passed on.
 */
package ru.lorravel.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

/**
 * This is implementation of receiver to get information about network availability changes
 */
public class ConnectionChangesReceiver extends BroadcastReceiver implements Logger, ResourcesAccessor
{
    /** Количество полученных событий системы */
    private int countReceivedIntents = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Logger.super.ms("onReceive()");

            // The count goes up before the null check, so even a null intent uses up the one
            // skipped event.
            countReceivedIntents++;
            Logger.super.i("Received new intent " + countReceivedIntents + " times");

            // Первое полученное событие пропускается
            if (countReceivedIntents == 1)
                return;

            if (intent == null)
                return;

            String action = intent.getAction();
            // Only CONNECTIVITY_ACTION is handled, and other actions fall through silently. If
            // another activity is visible, the change is dropped, not queued for later.
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if (PayControlApplication.getCurrentlyVisibleActivity() instanceof MainActivity)
                {
                    ((MainActivity)PayControlApplication.getCurrentlyVisibleActivity()).
                            getViewModel().updateStateDependingOnNetworkAvailability(isOnline());
                }
            }
        } catch (Exception e)
        {
            e("Caught exception trying to handle received intent", e);
        }
    }
}
