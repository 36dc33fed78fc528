/*
 * Exposes a ready email Intent to the screen through LiveData and signals readiness after
 * initialization. sendLogs runs a LogSender and routes its outcome: the Intent goes to
 * emailIntentHandler, and an error message goes to the base class's dispensable error channel.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;

public class SupportRequestViewModel extends AbstractPayControlViewModel {

    public static final int READY_TO_SHOW_CREATE_SUPPORT_REQUEST = 1;
    private final MutableLiveData<Intent> mEmailHandler = new MutableLiveData<>();
    public LiveData<Intent> emailIntentHandler = mEmailHandler;

    public SupportRequestViewModel() {
    }

    @Override
    public boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            // The ready state is posted only when the base initialization succeeds; otherwise
            // false is returned and no state is posted.
            postState(READY_TO_SHOW_CREATE_SUPPORT_REQUEST);
            return true;
        }
        return false;
    }

    public void sendLogs(String logContent) {
        new LogSender(logContent).send(new LogActionListener() {
            @Override
            public void onHandleProcess(Intent intent) {
                // setValue must be called on the main thread, so sendLogs has to run there.
                mEmailHandler.setValue(intent);
            }

            @Override
            public void onError(String message) {
                postDispensableError(null, message);
            }
        });
    }
}
