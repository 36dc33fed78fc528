/*
 * Listens for SMS Retriever broadcasts. When the registration screen is the visible activity, it
 * hands the consent intent from a successful retrieval to that activity's launchSmsVerification.
 * Non-success status codes are ignored, and so are broadcasts that arrive while any other activity
 * is visible. A failure to start the consent activity is caught and logged on its own. All other
 * exceptions reach the outer catch and are logged there.
 */
package ru.lorravel.app.receivers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

/**
 * This is implementation of receiver to get retrieved SMS for verification during registration
 */
public class SmsVerificationReceiver extends BroadcastReceiver implements Logger, ResourcesAccessor
{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.super.ms("onReceive()");
            Logger.super.i("Receive new intent for " + SmsVerificationReceiver.class.getCanonicalName());

            // Comparing from the constant's side means a null action does not throw; it just fails
            // the check.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                if (PayControlApplication.getCurrentlyVisibleActivity() instanceof RegistrationActivity) {
                    Bundle extras = intent.getExtras();
                    // The extras and the status are assumed present. If either is null, the
                    // resulting exception reaches the outer catch and is only logged.
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    // Only SUCCESS is handled. For example, a TIMEOUT status code matches no case,
                    // so the broadcast is dropped.
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            // Get consent intent
                            Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            // Start activity to show consent dialog to user
                            try
                            {
                                ((RegistrationActivity)PayControlApplication.getCurrentlyVisibleActivity()).
                                        launchSmsVerification(messageIntent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                e("Caught exception trying to ", e);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e("Caught exception trying to handle received intent", e);
        }
    }
}
