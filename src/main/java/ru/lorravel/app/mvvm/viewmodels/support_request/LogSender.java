/*
 * Sends a report by email. It reads the support address from resources, builds the email Intent
 * with the report as its body, and passes either the Intent or an error message to a
 * LogActionListener.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.content.ActivityNotFoundException;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

public class LogSender implements Logger, ResourcesAccessor {
    private final String address;
    private final IntentBuilderProcess emailIntentBuilder;

    public LogSender(String report) {
        address = getString(R.string.help_config_email_reference);
        emailIntentBuilder = new IntentBuilderProcess.EmailIntentBuilder(address, report);
    }

    public void send(LogActionListener logActionListener) {
        // ActivityNotFoundException gets a no-email-app message, and any other exception is logged
        // and reported as a failure to open the address. Both messages include the address.
        // Exceptions thrown by the listener's onHandleProcess are caught here as well.
        try {
            emailIntentBuilder.build();
            logActionListener.onHandleProcess(emailIntentBuilder.getIntent());
        } catch (ActivityNotFoundException ignored) {
            logActionListener.onError(getString(R.string.help_error_no_email_app, address));
        } catch (Exception e) {
            e("Caught exception trying to send logs", e);
            logActionListener.onError(getString(R.string.common_error_cannot_open_link, address));
        }
    }
}
