/*
 * Validates a backup password, then on a worker thread enrolls it with KeyManager and writes the
 * resulting backup JSON to Google Drive. checkPasswordForBackup stores the password in
 * mPasswordForBackup and setDrive supplies the Drive client; tryCreateBackup reads both, so both
 * must be set first. On success it marks the backup as created in SharedData and reports
 * completion, passing onOperationFinished along. Both failure paths post an error whose action
 * retries the whole operation.
 */
package ru.lorravel.app.mvvm.viewmodels;

import com.google.api.services.drive.Drive;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.DriveServiceUtils;

import tech.brisavik.sdk.core.KeyManager;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.UserBackupData;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.TypedErrorCallback;

/**
 * Additional class with functionality for saving key backups.
 */
public abstract class AbstractViewModelWithKeyBackup extends AbstractViewModelCustomViewValue {

    /**
     * Holds the last password that passed checkPasswordForBackup; a failed check leaves it
     * unchanged.
     */
    protected String mPasswordForBackup;
    private Drive mDrive;

    /**
     * Posts an error and returns false for null or empty input or for fewer than six characters;
     * for example, "abc12" gets the weak-policy message. Only a passing password replaces
     * mPasswordForBackup.
     */
    public boolean checkPasswordForBackup(String password) {
        if (password == null || password.isEmpty()) {
            getErrorText().postValue(getString(R.string.common_error_password_required));
            return false;
        }
        if (password.length() < 6) {
            getErrorText().postValue(getString(R.string.common_message_password_policy_weak));
            return false;
        }
        mPasswordForBackup = password;
        return true;
    }

    public void setDrive(Drive drive) {
        mDrive = drive;
    }


    public void tryCreateBackup(Runnable onOperationFinished) {
        new Thread(() -> {
            ms("tryCreateBackup()");
            postLiveProcess(getString(R.string.common_message_backup_creating), null, onOperationFinished);

            KeyManager.enrollCodeword(mUser, mPasswordForBackup, new TypedErrorCallback() {
                @Override
                public void onTaskCreated(PayTask payTask) {
                    CallbackUtils.bindTaskCallback(this, payTask);
                }

                @Override
                public void onTaskCancelled() {
                    CallbackUtils.bindCallback(this);
                }

                @Override
                public void success(UserBackupData userBackupData) {
                    DriveServiceUtils driveServiceUtils = new DriveServiceUtils(mDrive);
                    // The file name is the user id plus ".backup", with JSON content; a false
                    // result means the file was not written and leads to the retry error.
                    boolean isCreated = driveServiceUtils.createFile(mUser.getUserId() + ".backup", userBackupData.toJson(), "application/json");
                    if (isCreated) {
                        SharedData.getInstance().setBackupCreated(mUser, true);
                        notifyLiveProcessFinished(getString(R.string.common_message_backup_saved), 1500, onOperationFinished);
                    } else {
                        // Retry reruns tryCreateBackup with the same callback, while the toolbar
                        // action ends the flow through onOperationFinished.
                        postExtendedError(new ExtendedInfo()
                                .setTitle(getString(R.string.common_title_backup_failed))
                                .setDescription(getString(R.string.common_error_backup_not_saved))
                                .setActionText(getString(R.string.common_action_try_again))
                                .setAction(() -> tryCreateBackup(onOperationFinished))
                                .setToolbarAction(onOperationFinished));
                    }
                }

                @Override
                public void error(PCError pcError, ApiError apiError) {
                    // Unlike the Drive failure, this error has no description or toolbar action,
                    // only the retry.
                    postExtendedError(new ExtendedInfo()
                            .setTitle(getString(R.string.common_title_backup_failed))
                            .setActionText(getString(R.string.common_action_try_again))
                            .setAction(() -> tryCreateBackup(onOperationFinished)));
                }

            });
        }).start();
    }

}
