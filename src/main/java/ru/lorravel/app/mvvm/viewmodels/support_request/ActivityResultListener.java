/*
 * Starts an Intent for a result through an ActivityResultRegistry and only logs the returned
 * result code. The constructor registers the launcher once, keyed by the class's simple name and
 * tied to the given LifecycleOwner. launch hands each Intent to that launcher.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.LifecycleOwner;

import ru.lorravel.app.utils.interfaces.Logger;

public interface ActivityResultListener extends Logger {
    void launch(Intent data);

    class EmailActivityResultSender implements ActivityResultListener {
        private static final String TAG = EmailActivityResultSender.class.getSimpleName();
        private final ActivityResultLauncher<Intent> emailResultLauncher;

        /**
         * Must be constructed before the lifecycle owner reaches STARTED, because the
         * lifecycle-aware register call rejects later registration.
         */
        public EmailActivityResultSender(ActivityResultRegistry registry, LifecycleOwner lifecycleOwner) {
            emailResultLauncher = registry.register(TAG, lifecycleOwner, new ActivityResultContracts.StartActivityForResult(),
                    result -> i("result code = " + result.getResultCode()));
        }

        @Override
        public void launch(Intent data) {
            emailResultLauncher.launch(data);
        }

    }
}
