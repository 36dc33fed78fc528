/*
 * Drives restoring and deleting key backups stored on Google Drive, steering the screen with the
 * integer states passed to postState. initialize chooses between an introduction and Google
 * sign-in. After sign-in, setDrive supplies the Drive client and searchBackups builds mBackups on
 * a background thread, marking entries whose user already exists on the device. restoreKey selects
 * an entry and tryRestoreKeyWithPassword restores its user. removeBackup deletes the selected
 * file, and checkNextAction updates the list after either operation. mCurrentBackupInfoIndex is
 * the shared selection, so it and the list must stay consistent between these calls.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.BackupInfo;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.DriveServiceUtils;

import tech.brisavik.sdk.core.CodewordRestorer;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.UserBackupData;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

public class BackupsViewModel extends AbstractPayControlViewModel {
    /**
     * Screen states passed to postState; the values only need to be distinct from one another.
     */
    public static final int READY_TO_SHOW_INTRODUCTION = 1;
    public static final int READY_TO_SIGN_IN_GOOGLE = 2;
    public static final int UNRECOVERABLE_GOOGLE_DRIVE_AUTH = 3;
    public static final int BACKUPS_EXTRACTED = 4;
    public static final int READY_TO_RESTORE_BACKUP = 5;
    public static final int READY_TO_REGISTER_RESTORED_USER = 6;
    public static final int READY_TO_UPDATE_BACKUPS_LIST = 7;
    public static final int ALL_BACKUPS_RESTORED = 8;
    public static final int ALL_BACKUPS_DELETED = 9;

    private Drive mDrive;
    private ArrayList<BackupInfo> mBackups;
    /**
     * Taken from the "data_login_info" extra. It makes the flow start at the introduction and
     * allows finishing with ALL_BACKUPS_RESTORED once every backup is restored.
     */
    private boolean mIsRestorationOnly;
    private PCUser mRestoredUser;
    private String mDoneMessage;
    /**
     * Index into mBackups, set by restoreKey or removeBackup and read later by
     * tryRestoreKeyWithPassword and checkNextAction.
     */
    private int mCurrentBackupInfoIndex;

    public boolean isRestorationOnly() {
        return mIsRestorationOnly;
    }

    @Override
    public boolean initialize(Intent intent) {
        boolean baseResult = super.initialize(intent);

        if (baseResult) {
            mIsRestorationOnly = intent.getBooleanExtra("data_login_info", false);
            postState(isRestorationOnly() ? READY_TO_SHOW_INTRODUCTION : READY_TO_SIGN_IN_GOOGLE);
        }

        return baseResult;
    }

    public ArrayList<BackupInfo> getBackups() {
        return mBackups;
    }

    public void setDrive(Drive drive) {
        mDrive = drive;
    }

    public PCUser getRestoredUser() {
        return mRestoredUser;
    }

    public String getDoneMessage() {
        return mDoneMessage;
    }

    public void searchBackups() {
        ms("searchBackups()");
        new Thread(() -> {
            // The list is replaced before any check, so entries from an earlier search are dropped
            // even if this search fails.
            mBackups = new ArrayList<>();

            // Retrying returns to the sign-in state instead of searching again directly.
            if (!isOnline()) {
                postExtendedError(new ExtendedInfo()
                        .setTitle(getString(R.string.backups_title_failed_to_retrieve_backups))
                        .setDescription(getString(R.string.common_error_no_internet))
                        .setActionText(getString(R.string.common_action_try_again))
                        .setAction(() -> postState(READY_TO_SIGN_IN_GOOGLE))
                );
                return;
            }

            postLiveProcessOrFinish(getString(R.string.backups_message_search_in_progress), null);
            DriveServiceUtils driveService = new DriveServiceUtils(mDrive);

            try {
                // Maps each Drive file ID to the file content, which is parsed below as backup
                // JSON.
                HashMap<String, String> files = driveService.listFiles();

                // With no files at all, the only action closes the screen.
                if (files.isEmpty()) {
                    postExtendedError(new ExtendedInfo()
                            .setTitle(getString(R.string.backups_title_no_backups))
                            .setAlignTextLeft(true)
                            .setDescription(getString(R.string.backups_error_no_backups))
                            .setActionText(getString(R.string.common_action_close))
                            .setAction(() -> postAppEvent(AppEvent.ScreenFinished))
                    );
                    return;
                }

                List<PCUser> users = PCUsersManager.getAllUsers();

                /* Construct a data list */
                for (String id : files.keySet()) {
                    i("Trying to construct backup data from file with ID: " + id);

                    // Unparseable files are deleted from Drive and skipped; the delete result only
                    // feeds the message.
                    UserBackupData backupData = UserBackupData.fromJson(files.get(id));
                    if (backupData == null) { /* Apparently the file is broken */
                        w("File corrupted, removed from G Drive: " + driveService.deleteFile(id));
                        continue;
                    }

                    BackupInfo info = new BackupInfo();
                    info.setFileId(id);
                    info.setBackupData(backupData);

                    // A backup counts as already restored when a local user has the same user
                    // ID, compared without regard to case. The device name is stored only when it
                    // differs from the name in the backup.
                    for (PCUser u : users) {
                        final String nameOnServer = backupData.getUserName();
                        // Uses only the first matching local user. For example, a backup named
                        // "Main" whose user is stored on the device as "Work" gets "Work" as its
                        // device name.
                        if (u.getUserId().equalsIgnoreCase(backupData.getUserId())) {
                            info.setAlreadyRestored(true);
                            final String ourName = u.getName();
                            if (!nameOnServer.equals(ourName)) info.setNameOnDevice(ourName);
                            break;
                        }
                    }

                    mBackups.add(info);
                }

                // The list can still be empty here when every file was unparseable.
                if (mBackups.isEmpty()) {
                    postExtendedError(new ExtendedInfo()
                            .setTitle(getString(R.string.backups_title_no_backups))
                            .setDescription(getString(R.string.backups_error_no_backups))
                            .setActionText(getString(R.string.common_action_close))
                            .setAction(() -> postAppEvent(AppEvent.ScreenFinished))
                    );
                } else {
                    notifyLiveProcessFinished();
                    postState(BACKUPS_EXTRACTED);
                }
            }
            catch (UserRecoverableAuthIOException e) {
                // Lost Drive authorization posts a state instead of an error dialog, so the screen
                // can restart sign-in.
                w("Seems like the access to Google Drive was lost", e);
                notifyLiveProcessFinished();
                postState(UNRECOVERABLE_GOOGLE_DRIVE_AUTH);
            }
            catch (Exception e) {
                e("Caught exception while trying to read files from Google Drive", e);
                postExtendedError(new ExtendedInfo()
                        .setTitle(getString(R.string.backups_title_failed_to_retrieve_backups))
                        .setDescription(getString(R.string.backups_error_failed_to_search_backups))
                        .setActionText(getString(R.string.common_action_try_again))
                        .setAction(() -> postState(READY_TO_SIGN_IN_GOOGLE))
                );
            }
        }).start();
    }

    /**
     * Only records the selection; the actual restore happens when the screen calls
     * tryRestoreKeyWithPassword.
     */
    public void restoreKey(int index) {
        ms("restoreKey(" + index + ")");
        mCurrentBackupInfoIndex = index;
        postState(READY_TO_RESTORE_BACKUP);
    }

    public int getCurrentBackupInfoIndex() {
        return mCurrentBackupInfoIndex;
    }

    /**
     * Runs on a new thread. On success it shows a message for 1000 ms and then calls
     * checkNextAction(false), which drops the entry. On failure the list is left unchanged.
     */
    public void removeBackup(int index) {
        new Thread(() -> {
            ms("removeBackup(" + index + ")");
            mCurrentBackupInfoIndex = index;
            postLiveProcessOrFinish(getString(R.string.backups_label_removing), null);
            DriveServiceUtils driveService = new DriveServiceUtils(mDrive);

            if (driveService.deleteFile(mBackups.get(mCurrentBackupInfoIndex).getFileId())) {
                notifyLiveProcessFinished(getString(R.string.backups_message_removing_success), 1000, () -> checkNextAction(false));
            } else {
                notifyLiveProcessFinished();
                postDispensableError(null, getString(R.string.backups_error_removing_backup));
            }
        }).start();
    }

    public void tryRestoreKeyWithPassword(String password) {
        ms("tryRestoreKeyWithPassword()");

        // An empty or null password is rejected before any progress is shown.
        if (password == null || password.isEmpty()) {
            postDispensableError(null, getString(R.string.common_error_password_required));
            return;
        }

        postLiveProcessOrFinish(getString(R.string.backups_label_restoring), null);
        // Restores the entry chosen by the latest restoreKey call.
        CodewordRestorer.restoreCodeword(mBackups.get(mCurrentBackupInfoIndex).getBackupData(), password, new UserErrorCallback() {
            @Override public void success(PCUser user) {
                notifyLiveProcessFinished();
                mRestoredUser = user;
                postState(READY_TO_REGISTER_RESTORED_USER);
            }

            @Override public void error(PCError error, ApiError apiError) {
                notifyLiveProcessFinished();

                // A remote update failure is reported as PCError(5); any other failure passes the
                // SDK error on.
                if (apiError != null && apiError.getErrorCode() == ApiError.ErrorCode.REMOTE_UPDATE_ERROR.getCode())
                    postDispensableError(new PCError(5), getString(R.string.backups_error_failed_to_restore));
                else postDispensableError(error, getString(R.string.backups_error_failed_to_restore));
            }
        });
    }

    /**
     * Must run after the restored user has been registered, because the restored path uses
     * mRestoredUser. For example, with three backups of which two were restored earlier, restoring
     * the third makes restoredCount 3 of 3, and in restoration-only mode the flow finishes.
     * Otherwise the list is refreshed.
     */
    public void checkNextAction(boolean restored/* else removed */) {
        ms("checkNextAction(" + restored + ")");

        if (restored) {
            mBackups.get(mCurrentBackupInfoIndex).setAlreadyRestored(true);
            SharedData.getInstance().setBackupCreated(mRestoredUser, true);

            int restoredCount = 0;
            for (BackupInfo info : mBackups)
                if (info.isAlreadyRestored()) ++restoredCount;

            if (restoredCount == mBackups.size() && mIsRestorationOnly) {
                mDoneMessage = getString(R.string.backups_message_all_keys_restored);
                postState(ALL_BACKUPS_RESTORED);
            }
            else postState(READY_TO_UPDATE_BACKUPS_LIST);
        } else {
            BackupInfo infoForRemoving = mBackups.get(mCurrentBackupInfoIndex);
            // When the removed backup's user exists on the device, that user's backup-created flag
            // is cleared.
            if (infoForRemoving.isAlreadyRestored()) {
                PCUser user = PCUsersManager.findUserByName(infoForRemoving.getBackupData().getUserId());
                SharedData.getInstance().setBackupCreated(user, false);
            }

            // Removing the entry shifts later indexes down by one, so the screen is sent
            // READY_TO_UPDATE_BACKUPS_LIST to redraw before another index is used.
            mBackups.remove(infoForRemoving);

            if (mBackups.size() == 0) {
                mDoneMessage = getString(R.string.backups_message_all_backups_deleted);
                postState(ALL_BACKUPS_DELETED);
            } else postState(READY_TO_UPDATE_BACKUPS_LIST);
        }
    }
}
