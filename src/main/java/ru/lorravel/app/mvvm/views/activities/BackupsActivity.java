package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.google.api.services.drive.Drive;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.viewmodels.BackupsViewModel;
import ru.lorravel.app.mvvm.views.fragments.BackupRestorationFragment;
import ru.lorravel.app.mvvm.views.fragments.BackupsIntroductionFragment;
import ru.lorravel.app.mvvm.views.fragments.BackupsListFragment;
import ru.lorravel.app.mvvm.views.fragments.BackupsProcessedFragment;

/**
 * Activity for handling backups in application. This Activity is responsible for displaying
 * and handling different backup steps. It is also working with Google Drive while searching
 * for backups and restoring user data from them.
 */

public class BackupsActivity extends AbstractSingleFragmentActivityWithToolbar<BackupsViewModel> {
    ActivityResultLauncher<Intent> mRegistrationLauncher;

    public BackupsActivity() {
        mRegistrationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        //Trying to pass to the next state when user passed the registration
                        mViewModel.checkNextAction(true);
                    }
                });
    }

    //Exit animation slides the screen to the bottom
    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_bottom;
    }

    //Display action bar back action as "Close"
    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }

    @Override
    public Class<BackupsViewModel> getViewModelClass() {
        return BackupsViewModel.class;
    }

    //Backups toolbar has no title
    @Override
    protected String initialTitle() {
        return null;
    }

    //Back button pressed event handling
    @Override
    public void onBackPressed() {
        //In 'BackupRestorationFragment' user should not finish restoration process. Instead,
        //the one should go to the list
        if (getCurrentFragment() instanceof BackupRestorationFragment) {
            mViewModel.postState(4);
        }
        else {
            //Allowing to end Activity
            super.onBackPressed();
        }
    }

    //Callback from AbstractSingleFragmentActivityWithToolbar, after signing in
    @Override
    protected void onGoogleDriveServiceReady(Drive googleDriveService) {
        //Save Drive service
        mViewModel.setDrive(googleDriveService);
        //Searching for backups
        mViewModel.searchBackups();
    }

    //Callback from AbstractSingleFragmentActivityWithToolbar, after failing to sign in
    @Override
    protected void onSignInFailed() {
        ExtendedInfo info = new ExtendedInfo()
                .setTitle(getString(R.string.backups_title_failed_to_sign_in))
                .setDescription(getString(R.string.backups_error_failed_to_sign_in))
                .setAction(this::onBackPressed)
                .setActionText(getString(R.string.common_action_close));
        mViewModel.postExtendedError(info);
    }

    //Handling UI on each state
    @Override
    protected void onViewModelStateReceived(int state) {
        Fragment current = getCurrentFragment();
        switch (state) {
            case 1:
                //Showing the introduction screen
                showFragment(new BackupsIntroductionFragment());
                break;
            case 2:
                //Removing the current screen before resolving sign-in
                if (current != null) {
                    removeCurrentFragment();
                }
                resolveSignIn();

                //There is required user action, so we will only handle it after it works
                break;
            case 3:
                //In case if user needs to select account

                //Showing intent for selecting an account from all that user has
                chooseAccountToSign();
                break;

            case 4:
                // Show backups list
                if (current == null) {
                    //Initialize if it is the first time
                    showFragment(new BackupsListFragment());
                }
                else if (!(current instanceof BackupsListFragment)){
                    //Or just remove the screen above the list
                    // hide keyboard if it was shown
                    hideSoftKeyboard();
                    removeCurrentFragment();

                    // Change home button to "Close"
                    setHomeButton(R.drawable.icon_toolbar_close);
                    Fragment fragment = getCurrentFragment();
                    if (fragment instanceof BackupsListFragment) {
                        ((BackupsListFragment) fragment).updateItems();
                    }
                }
                break;
            case 7:
                //Just redrawing list
                if (current instanceof BackupsListFragment) {
                    ((BackupsListFragment) current).updateItems();
                }
                break;
            case 5:
                //In case if user selected backup to restore from

                setHomeButton(R.drawable.icon_back);
                //Showing the restoration screen above the list
                showFragmentAboveExisting(new BackupRestorationFragment());
                break;
            case 9:
                // process success - show finishing fragment
                showFragment(new BackupsProcessedFragment());
                break;
            case 6:
                // user data is restored from backup - passing it to registration
                if (current instanceof BackupRestorationFragment) {
                    removeCurrentFragment();
                }
                Intent intent = new Intent(this, RegistrationActivity.class);
                intent.putExtra("data_user", mViewModel.getRestoredUser());
                intent.putExtra("data_is_user_restored", true);
                intent.putExtra("data_user_name_from_backup", mViewModel.getBackups().get(mViewModel.getCurrentBackupInfoIndex()).getBackupData().getUserName());
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mRegistrationLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_bottom, 0));
                break;
            case 8:
                //Showing the finishing screen only if the Activity works with restoration only
                if (mViewModel.isRestorationOnly()) {
                    showFragment(new BackupsProcessedFragment());
                }
        }
    }
}
