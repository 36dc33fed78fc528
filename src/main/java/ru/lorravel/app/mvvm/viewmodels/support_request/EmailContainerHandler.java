/*
 * Replaces an email form view with a success view once the mail composer returns, unless the
 * screen was opened as a dialog. The manager holds both views and the flag from construction, and
 * handleResult is the only place that changes their visibility.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface EmailContainerHandler {

    void handleResult(Integer resultCode, Intent intent);

    class EmailContainerManager implements EmailContainerHandler {

        private final Boolean isNotDialogCall;
        private final View emailContainer;
        private final View successContainer;

        public EmailContainerManager(View emailContainer, View successContainer, boolean isNotDialogCall) {
            this.emailContainer = emailContainer;
            this.successContainer = successContainer;
            this.isNotDialogCall = isNotDialogCall;
        }

        @Override
        public void handleResult(Integer code, Intent data) {
            // Success is either RESULT_OK with COMPOSE_SEND_RESULT_EXTRA equal to 0 (a missing
            // extra reads as -1 and fails) or any RESULT_CANCELED. Other codes, or a dialog call,
            // leave both views as they are. When the flag is true the code is unboxed, so it must
            // not be null.
            if (isNotDialogCall && (
                    (code == Activity.RESULT_OK && (data != null && data.getIntExtra("COMPOSE_SEND_RESULT_EXTRA", -1) == 0))
                            || code == Activity.RESULT_CANCELED)) {
                emailContainer.setVisibility(View.GONE);
                successContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
