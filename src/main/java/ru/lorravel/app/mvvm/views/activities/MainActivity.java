/*
 * Hosts the app's home screen, which shows one fragment at a time and switches among splash,
 * blocked, empty, no-keys, main and support fragments according to integer states posted by
 * MainViewModel. It also launches the secondary activities (registration, login, KYC,
 * transactions, key info, settings, backups, migration and the QR scanner). Each of those
 * activities returns through its own result launcher, whose callback brings the view model's key
 * list, the KYC session and the visible fragment back in line. An incoming intent is first sorted
 * by resolveInitialIntent into a deep link or a notification held by the view model.
 * checkHowAppWasOpened then acts on it once the view model reports the app ready. SharedData
 * singletons carry the current transaction, operation, KYC session and permission history between
 * these flows.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;

import com.elvevan.android.push_lite.notification.entity.PushAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.DeepLink;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;
import ru.lorravel.app.mvvm.views.fragments.BlockedAppFragment;
import ru.lorravel.app.mvvm.views.fragments.CreateSupportRequestFragment;
import ru.lorravel.app.mvvm.views.fragments.EmptyFragment;
import ru.lorravel.app.mvvm.views.fragments.MainFragment;
import ru.lorravel.app.mvvm.views.fragments.NoKeysFragment;
import ru.lorravel.app.mvvm.views.fragments.SplashFragment;
import ru.lorravel.app.receivers.ConnectionChangesReceiver;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.pushes.NotificationsManager;

import androidx.fragment.app.Fragment;

import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.AutoSigner;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.TaskManager;
import tech.brisavik.sdk.core.Login;
import tech.brisavik.sdk.core.Transaction;

/**
 * The type argument binds this activity to MainViewModel; getViewModelClass returns the same
 * class, and the inherited mViewModel used throughout is typed by it.
 */
public class MainActivity extends AbstractSingleFragmentActivityWithoutToolbar<MainViewModel> {

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The L suffix makes the
     * whole product long arithmetic. suggestToRateAppIfAppropriate adds this to the first-key
     * timestamp to get the earliest moment for the review prompt.
     */
    private static final long APP_USAGE_DURATION_BEFORE_RATING = 7L * 24 * 60 * 60 * 1000;

    /**
     * Assigned in onCreatePayControlActivity and set back to null in onDestroyPayControlActivity.
     * Outside that window getInstance returns null, so callers must check for it.
     */
    private static MainActivity sInstance;

    /**
     * Every launcher is created in a field initializer, so it is registered before the activity
     * starts; the Activity Result API requires registration before the STARTED state. A successful
     * scan returns an intent that goes through the same resolution as a deep link. A cancelled
     * scan, or one with no data, changes nothing.
     */
    ActivityResultLauncher<Intent> mQRScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
               if (result.getResultCode() == RESULT_OK) {
                   resolveConstructedIntent(result.getData());
               }
            });

    /**
     * Handles the return from KeyInfoActivity, but only for RESULT_OK with data. The key count
     * comes from getUpdatedUsersInfo rather than the cached list, so it reflects any deletion made
     * on that screen.
     */
    ActivityResultLauncher<Intent> mKeyInfoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        int currentKeysNumber = mViewModel.getUpdatedUsersInfo().size();
                        i("Updated list of the keys, now " + currentKeysNumber + " keys available");
                        boolean isUserDeleted = data.getBooleanExtra("data_is_user_deleted", false);
                        if (isUserDeleted) {
                            // An empty key list alone is not enough to show NoKeysFragment,
                            // because a pending KYC session keeps the list screen in use. The
                            // switch happens only when there are no keys and no session. Example:
                            // 0 keys with a session present leads to findAndRemoveDeletedKey
                            // instead.
                            if (currentKeysNumber == 0 && mViewModel.getKYCSession() == null) {
                                // All keys were deleted, no more keys to be shown
                                i("The only key was deleted, no more keys to be shown");
                                removeCurrentFragment();
                                showFragment(new NoKeysFragment());
                            } else {
                                // Removing the deleted key from the list of the keys
                                i("Showing remaining keys");
                                if (getCurrentFragment() instanceof MainFragment) {
                                    ((MainFragment) getCurrentFragment()).findAndRemoveDeletedKey();
                                }
                            }
                        } else if (data.hasExtra("data_user")) {
                            PCUser user = (PCUser)data.getSerializableExtra("data_user");
                            if (user != null && getCurrentFragment() instanceof MainFragment) {
                                ((MainFragment) getCurrentFragment()).updateKey(user);
                            }
                        }
                    }
                }
            });

    /**
     * Runs whatever the result code is. After MainFragment is queued, executePendingTransactions
     * commits it at once, so getCurrentFragment in the following steps already sees it. Then
     * transactions for all keys are refreshed and the opening source is checked. The key count
     * here is only logged.
     */
    ActivityResultLauncher<Intent> mMigrationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                int currentKeysNumber = mViewModel.getUpdatedUsersInfo().size();
                i("Updated list of the users, count: " + currentKeysNumber);
                showFragment(new MainFragment(), R.anim.fade_in, 0);
                getSupportFragmentManager().executePendingTransactions();
                mViewModel.updateTransactionsForAllKeys();
                checkHowAppWasOpened();
            });

    /**
     * Returning from settings first reapplies the day/night mode, since it may have changed there.
     * The cached list is copied into a new ArrayList before the updated list is fetched, so the
     * comparison works against a snapshot taken before the update.
     */
    ActivityResultLauncher<Intent> mSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                changeDayNightModeIfNecessary();
                // Check number of users
                List<UserInfo> oldUsersInfo = new ArrayList<>(mViewModel.getCachedUsersInfo());
                List<UserInfo> newUsersInfo = mViewModel.getUpdatedUsersInfo();
                // Only growth is handled; if the count stayed the same or dropped, the screen is
                // left as it is. Example: with 2 cached and 3 updated, the one UserInfo not found
                // by List.contains (equals) in the old copy is passed to insertOrUpdateKey. If
                // MainFragment is not displayed, it is rebuilt instead.
                if (newUsersInfo.size() > oldUsersInfo.size()) {
                    if (getCurrentFragment() instanceof MainFragment) {
                        // Updating main fragment
                        for (UserInfo newUserInfo : newUsersInfo) {
                            if (!oldUsersInfo.contains(newUserInfo)) {
                                ((MainFragment)getCurrentFragment()).insertOrUpdateKey(newUserInfo);
                            }
                        }
                    } else {
                        // Just hard reload
                        removeCurrentFragment();
                        showFragment(new MainFragment());
                    }
                }
            });

    /**
     * Handles the end of registration. With RESULT_OK and data, the returned user drives the view.
     * Any other result, such as a cancel or a missing intent, only resumes work with the keys.
     */
    ActivityResultLauncher<Intent> mRegistrationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // User was personalized successfully, updating state
                    PCUser user = (PCUser)result.getData().getSerializableExtra("data_user");
                    int usersNumber = mViewModel.getUpdatedUsersInfo().size();
                    // This is the same empty rule as for deletion: NoKeysFragment is used only
                    // when both the keys and the KYC session are absent, and it is not shown a
                    // second time if it is already displayed.
                    if (usersNumber == 0 && mViewModel.getKYCSession() == null) {
                        i("No users found in storage, showing fragment with no keys");
                        if (!(getCurrentFragment() instanceof NoKeysFragment)) {
                            // Change view, there are no keys
                            showFragment(new NoKeysFragment());
                        }
                    } else {
                        // Changing view to list of keys
                        if (SharedData.getInstance().getAppPropFirstKeyAddedMillis() == 0) {
                            // When the very first key is added, store this moment of time
                            i("Registering that the app is personalized for the first time");
                            SharedData.getInstance().setAppPropFirstKeyAddedMillis(System.currentTimeMillis());
                        }
                        i("Some users exist in storage, showing the list of keys");
                        if (!(getCurrentFragment() instanceof MainFragment)) {
                            // Create the fragment for the first time
                            i("List of keys is not shown yet, showing a new one");
                            removeCurrentFragment();
                            showFragment(new MainFragment());
                        } else {
                            // Updating the list of keys
                            i("List of keys is already shown, updating it");
                            // The KYC session is dropped only when the newly registered user's id
                            // equals the user taken from that session; a session tied to another
                            // user id is left alone. Each operand is null-checked before getUserId
                            // is called.
                            if (mViewModel.getKYCSession() != null && mViewModel.getUserRetrievedFromPCKEYSession() != null
                                    && user != null && user.getUserId().equals(mViewModel.getUserRetrievedFromPCKEYSession().getUserId())) {
                                i("Removing current KYC session");
                                mViewModel.removeKYCSession();
                            }
                            // This test runs after the possible removal above. One key together
                            // with a still-live KYC session makes MainFragment rebuild both
                            // through updateKeys; every other case inserts or updates just the
                            // returned user.
                            if (usersNumber == 1 && mViewModel.getKYCSession() != null) {
                                // MainFragment will show both the key and KYC session
                                ((MainFragment) getCurrentFragment()).updateKeys();
                            } else {
                                ((MainFragment) getCurrentFragment()).insertOrUpdateKey(new UserInfo(user));
                            }
                        }
                        // Transactions are refreshed for every key, the new one included, whether
                        // the list was created or updated.
                        mViewModel.updateTransactionsForAllKeys();
                    }
                } else {
                    // Workflow returned to the app
                    mViewModel.startWorkingWithKeys();
                }
            });

    /**
     * Uses the same reconciliation as the settings callback: reapply the day/night mode, snapshot
     * the cached list, then act only if the key count grew, either by inserting the new entries or
     * by rebuilding MainFragment.
     */
    ActivityResultLauncher<Intent> mBackupsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                changeDayNightModeIfNecessary();
                // Check number of users
                List<UserInfo> oldUsersInfo = new ArrayList<>(mViewModel.getCachedUsersInfo());
                List<UserInfo> newUsersInfo = mViewModel.getUpdatedUsersInfo();
                if (newUsersInfo.size() > oldUsersInfo.size()) {
                    if (getCurrentFragment() instanceof MainFragment) {
                        // Updating main fragment
                        for (UserInfo newUserInfo : newUsersInfo) {
                            if (!oldUsersInfo.contains(newUserInfo)) {
                                ((MainFragment)getCurrentFragment()).insertOrUpdateKey(newUserInfo);
                            }
                        }
                    } else {
                        // Just hard reload
                        removeCurrentFragment();
                        showFragment(new MainFragment());
                    }
                }
            });

    /**
     * Runs for any result code. The shared current session and the view model's intent data are
     * cleared before checkIfKYCSessionExists, so the checks below read a freshly loaded session
     * state.
     */
    ActivityResultLauncher<Intent> mKYCSessionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only data that is related to current Activity should be cleaned up here
                SharedData.getInstance().setCurrentKYCSession(null);
                mViewModel.clearDataFromIntent(false);
                mViewModel.checkIfKYCSessionExists();

                // startWorkingWithKeys can post a view-model state that swaps the displayed
                // fragment, which is why the branch below commits pending transactions before it
                // tests the fragment again.
                mViewModel.startWorkingWithKeys();
                // Check number of keys, whether we should stay on empty view or switch to list view
                if (getCurrentFragment() instanceof NoKeysFragment) {
                    getSupportFragmentManager().executePendingTransactions(); // state 6 may have swapped in MainFragment
                    // If there is KYC session and no keys, either should have appeared
                    if (mViewModel.getKYCSession() != null && getCurrentFragment() instanceof NoKeysFragment) {
                        removeCurrentFragment();
                        showFragment(new MainFragment());
                        if (getCurrentFragment() instanceof MainFragment) {
                            ((MainFragment) getCurrentFragment()).updateKYCSession();
                            mViewModel.updateKYCSessionStatus();
                        }
                    }
                } else if (getCurrentFragment() instanceof MainFragment) {
                    // No session and zero cached keys fall back to NoKeysFragment. With keys but
                    // no session, nothing is updated here.
                    if (mViewModel.getKYCSession() == null && mViewModel.getCachedUsersInfo().size() == 0) {
                        // KYC session was removed or it was in unresumable state and all keys were removed
                        showFragment(new NoKeysFragment());
                    } else if (mViewModel.getKYCSession() != null){
                        // There are keys, just update KYC session
                        ((MainFragment) getCurrentFragment()).updateKYCSession();
                        mViewModel.updateKYCSessionStatus();
                    }
                }
            });

    /**
     * The transaction, operation and transaction-list screens all return through this launcher,
     * and the result code is ignored. It passes true to the shared cleanup, while the login
     * launcher below passes false; the flag is handed to clearDataFromIntent.
     */
    ActivityResultLauncher<Intent> mTransactionsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result ->
                    updateStateAfterWorkingWithTransactionsAndOperations(true));

    ActivityResultLauncher<Intent> mLoginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result ->
                    updateStateAfterWorkingWithTransactionsAndOperations(false));

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the very first
     * press can never exit: the current time minus 0 is far above the gap.
     */
    private long mOnBackPressedTime;
    /**
     * Window in milliseconds for the confirming back press. Example: a first press at t and a
     * second at t+800 gives 800 < 1200, so the app exits. A second press at t+1500 shows the hint
     * again and moves t.
     */
    private final static long BACK_PRESSED_GAP_TO_EXIT = 1200;

    /**
     * Created and registered in onResumePayControlActivity and unregistered in
     * onPausePayControlActivity; each resume replaces it with a new instance.
     */
    private ConnectionChangesReceiver mConnectionChangesReceiver;

    /**
     * Picks the first action once the app is ready, in this priority: a notification intent, then
     * a deep link, then a plain resume. Before the view model reports readiness it returns at
     * once, leaving the deep link or notification stored by resolveInitialIntent untouched.
     */
    private void checkHowAppWasOpened() {
        ms("checkWhereAppWasOpenedFrom()");
        if (!mViewModel.isAppReadyToWork()) {
            i("App is not ready to work yet, skipping");
            return;
        }
        // A displayed MainFragment is removed before the opening source is acted upon.
        if (getCurrentFragment() instanceof MainFragment) {
            removeCurrentFragment();
        }
        if (mViewModel.checkIfAppIsOpenedFromNotification()) {
            i("App is resumed from a notification");
            // Opening from notification
            processOpeningFromIntent();
            mViewModel.startWorkingWithKeys();
        } else {
            // Checking whether there was any deep link received
            Intent intentFromDeepLink = mViewModel.constructIntentFromDeepLinkIfAny();
            i("Intent from deep link: " + intentFromDeepLink);
            if (intentFromDeepLink != null) {
                i("App is resumed from deep link");
                // True means a screen was launched for the link, so only the posted notifications
                // are cancelled. False also covers an eKYC link waiting on the replace question,
                // and then the app resumes normally and checks active notifications.
                if (!resolveConstructedIntent(intentFromDeepLink)) {
                    mViewModel.startWorkingWithKeys();
                    mViewModel.checkActiveNotifications();
                } else {
                    NotificationsManager.getInstance().cancelAllNotifications();
                }
            } else {
                i("App is resumed normally");
                // Just resuming
                mViewModel.startWorkingWithKeys();
                mViewModel.checkActiveNotifications();
            }
        }
    }

    /**
     * Gives other components the live activity, or null when none exists; see sInstance.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    /**
     * Asks again only for permissions that some key needs and that the user granted at some point
     * without later denying on purpose. Permissions never granted are not requested here.
     * InlinedApi is suppressed because BLUETOOTH_CONNECT and POST_NOTIFICATIONS are newer-API
     * constants referenced on all versions.
     */
    @SuppressLint("InlinedApi")
    private void reaskPermissionsIfAppropriate() {
        ms("reaskPermissionsIfAppropriate()");

        boolean atLeastOneKeyRequiresBluetooth = false;
        boolean atLeastOneKeyRequiresLocation = false;
        boolean atLeastOneKeyRequiresPhoneStatePermission = false;
        // Each key flag maps to one permission: isFingerprintEnabled to Bluetooth, location
        // collection to location, SIM info collection to phone state, as registration asks them.
        // The loop stops early once all three are set.
        for (UserInfo userInfo : mViewModel.getCachedUsersInfo()) {
            if (userInfo.getUser().isFingerprintEnabled()) {
                atLeastOneKeyRequiresBluetooth = true;
            }
            if (userInfo.getUser().isLocationCollectionEnabled()) {
                atLeastOneKeyRequiresLocation = true;
            }
            if (userInfo.getUser().isSimInfoCollectionEnabled()) {
                atLeastOneKeyRequiresPhoneStatePermission = true;
            }
            if (atLeastOneKeyRequiresBluetooth && atLeastOneKeyRequiresLocation && atLeastOneKeyRequiresPhoneStatePermission) {
                break;
            }
        }

        // The notification permission counts only when Google Play services or Huawei Mobile
        // Services report SUCCESS and the device runs Android 13 (TIRAMISU) or newer.
        boolean formallyAppRequiresPermissionForPosingNotifications = false;

        if ((GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS ||
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Push services are available and Android requires a permission for posting notifications
            formallyAppRequiresPermissionForPosingNotifications = true;
            i("App requires notifications permission to be enabled");
        }

        i("Some keys require permissions: bluetooth = " + atLeastOneKeyRequiresBluetooth + "; location = " +
                atLeastOneKeyRequiresLocation + "; phone state = " + atLeastOneKeyRequiresPhoneStatePermission);

        boolean reaskLocationPermission = false;
        boolean reaskPhoneStatePermission = false;
        boolean reaskBluetoothPermission = false;
        boolean reaskPostingNotificationsPermission = false;

        // Checking if user granted location permission deliberately and refused to grant it again
        if (atLeastOneKeyRequiresLocation) {
            // Each of the four blocks follows one table. Already granted means no; never granted
            // before means no; granted once and not denied deliberately means yes; denied
            // deliberately leaves the flag false.
            if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                i("Access to location is already granted");
                reaskLocationPermission = false;
            } else if (!SharedData.getInstance().wasLocationPermissionGranted()) {
                i("Access to location has never been granted");
                reaskLocationPermission = false;
            } else if (!SharedData.getInstance().wasLocationPermissionDeniedDeliberately()) {
                reaskLocationPermission = true;
            } else {
                i("Access to location was denied deliberately");
            }
        }

        // Checking if user granted permission to read phone's state deliberately and refused to grant it again
        if (atLeastOneKeyRequiresPhoneStatePermission) {
            if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                i("Access to phone state is already granted");
                reaskPhoneStatePermission = false;
            } else if (!SharedData.getInstance().wasReadPhoneStatePermissionGranted()) {
                i("Access to phone state has never been granted");
                reaskPhoneStatePermission = false;
            } else if (!SharedData.getInstance().wasReadPhoneStatePermissionDeniedDeliberately()) {
                reaskPhoneStatePermission = true;
            } else {
                i("Access to phone state was denied deliberately");
            }
        }

        // Checking if user granted bluetooth permission deliberately and refused to grant it again
        if (atLeastOneKeyRequiresBluetooth) {
            // Bluetooth permission is required only since Android 12
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                    i("Access to bluetooth is already granted");
                    reaskBluetoothPermission = false;
                } else if (!SharedData.getInstance().wasBluetoothPermissionGranted()) {
                    i("Access to bluetooth has never been granted");
                    reaskBluetoothPermission = false;
                } else if (!SharedData.getInstance().wasBluetoothPermissionDeniedDeliberately()) {
                    reaskBluetoothPermission = true;
                } else {
                    i("Access to bluetooth was denied deliberately");
                }
            }
        }

        // Checking if user granted permission for posting notifications deliberately and refused to grant it again
        if (formallyAppRequiresPermissionForPosingNotifications) {
            if (isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
                i("Access to posting notifications is already granted");
                reaskPostingNotificationsPermission = false;
            } else if (!SharedData.getInstance().wasNotificationsPermissionGranted()) {
                i("Access to posting notifications has never been granted");
                reaskPostingNotificationsPermission = false;
            } else if (!SharedData.getInstance().wasNotificationsPermissionDeniedDeliberately()) {
                reaskPostingNotificationsPermission = true;
            } else{
                i("Access to posting notifications was denied deliberately");
            }
        }

        i("Access to location will be asked again: " + reaskLocationPermission);
        i("Access to phone state will be asked again: " + reaskPhoneStatePermission);
        i("Access to bluetooth will be asked again: " + reaskBluetoothPermission);
        i("Access to posting notifications will be asked again: " + reaskPostingNotificationsPermission);

        // When none of location, phone state or Bluetooth needs re-asking, the notification
        // permission, if flagged, is requested directly without any explanatory message; otherwise
        // the method simply returns.
        if (!reaskLocationPermission && !reaskPhoneStatePermission && !reaskBluetoothPermission) {
            // Nothing to ask
            if (reaskPostingNotificationsPermission) {
                // Ask permission for posing notifications directly
                requestPermissions(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS));
            }
            return;
        }

        // The list is built in a fixed order: location, phone state, Bluetooth, notifications.
        // Example: location and notifications flagged give [ACCESS_FINE_LOCATION,
        // POST_NOTIFICATIONS].
        List<String> permissionsToAskAgain = new ArrayList<>();

        if (reaskLocationPermission) {
            permissionsToAskAgain.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (reaskPhoneStatePermission) {
            permissionsToAskAgain.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (reaskBluetoothPermission) {
            permissionsToAskAgain.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (reaskPostingNotificationsPermission) {
            permissionsToAskAgain.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        int messageId = R.string.main_question_request_permissions;
        // The Bluetooth-specific text is used only when neither location nor phone state is being
        // re-asked; notifications may still be in the list. Both texts take the app name as their
        // format argument.
        if (reaskBluetoothPermission && !reaskLocationPermission && !reaskPhoneStatePermission) {
            messageId = R.string.common_question_request_bluetooth_permission;
        }

        // The request waits behind the message. Continue calls requestPermissions with the list
        // captured above. Not now does nothing and records nothing, so the same question can
        // appear on a later call.
        mViewModel.postExtendedMessage(new ExtendedInfo()
                .setDescription(getString(messageId, getString(R.string.app_name)))
                .setAction(() -> requestPermissions(permissionsToAskAgain))
                .setActionText(getString(R.string.common_action_continue))
                .setAlternativeAction(() -> {
                    //Just waiting here
                })
                .setAlternativeActionText(getString(R.string.common_action_not_now)));
    }

    /**
     * Acts on an intent from the scanner or one built from a deep link, using the ScreenType in
     * data_qr_code_type. It returns true for user, transaction and login types, for eKYC when no
     * session exists, and for None carrying a user id. Everything else returns false, as does any
     * exception.
     */
    private boolean resolveConstructedIntent(Intent intent) {
        try {
            ms("resolveConstructedIntent()");
            if (intent != null && intent.hasExtra("data_qr_code_type")) {
                // A missing or null type makes the switch throw a NullPointerException, which the
                // catch below turns into false.
                PayControlSdk.ScreenType screenType = (PayControlSdk.ScreenType)intent.getSerializableExtra("data_qr_code_type");
                switch (screenType) {
                    case PCUser:
                    case PCTransaction:
                        // Both types carry the target in data_user; the type alone decides between
                        // registration and opening a transaction.
                        PCUser user = (PCUser)intent.getSerializableExtra("data_user");
                        if (screenType == PayControlSdk.ScreenType.PCUser) {
                            startRegistration(user);
                        } else {
                            openTransaction(user, null, R.anim.slide_in_from_bottom);
                        }
                        return true;
                    case PCLogin:
                        if (intent.hasExtra("data_login_info")) {
                            login((Login)intent.getSerializableExtra("data_login_info"));
                        }
                        return true;
                    case PCeKYC:
                        if (intent.hasExtra("data_kyc_json_info")) {
                            if (mViewModel.getKYCSession() == null) {
                                openKYCSession(intent.getStringExtra("data_kyc_json_info"));
                                return true;
                            } else {
                                // A KYC session already exists, asking whether to replace it
                                mViewModel.postExtendedMessage(new ExtendedInfo().setTitle(getString(R.string.main_title_delete_existing_kyc_session))
                                        .setDescription(getString(R.string.main_question_delete_kyc_session))
                                        .setAction(() -> {
                                            // Removing KYC session and opening a new one
                                            mViewModel.removeKYCSession();
                                            openKYCSession(intent.getStringExtra("data_kyc_json_info"));
                                        })
                                        .setActionText(getString(R.string.common_action_yes))
                                        .setAlternativeAction(() -> {
                                            //Do nothing, both KYC session and KYC JSON will live
                                        })
                                        .setAlternativeActionText(getString(R.string.common_action_no)));
                            }
                        }
                        return false;
                    case None:
                        // None with a user id starts instant confirmation for that key; the
                        // transaction id is null when its extra is absent.
                        if (intent.hasExtra("data_user_id")) {
                            String keyId = intent.getStringExtra("data_user_id");
                            String transactionId = intent.hasExtra("data_transaction_id")
                                    ? intent.getStringExtra("data_transaction_id") : null;
                            mViewModel.startInstantConfirmationForUser(keyId, transactionId);
                            return true;
                        } else {
                            return false;
                        }
                    default:
                        return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e("Failed to analyse constructed intent", e);
            return false;
        }
    }

    /**
     * Sorts an incoming intent and stores the result in the view model without acting on it;
     * checkHowAppWasOpened does the acting. The deep-link and notification branches each clear the
     * other slot, so at most one of the two is set afterwards.
     */
    private void resolveInitialIntent(Intent intent) {
        try {
            if (intent != null) {
                // It is necessary to understand, is it an intent from QR code, pin code or deep link
                String uri = intent.getData() != null ? intent.getData().toString() : null;
                i("Intent action = " + intent.getAction() + "; data = " + uri);

                // Checking the scheme of the deep link
                if (uri != null && uri.matches("^\\s?[\\w\\d_-]+://.*")) {
                    // App was activated by a deep link
                    DeepLink deepLink = TextTools.analyseDeepLink(uri);
                    // A link that analyseDeepLink cannot parse still replaces any earlier deep
                    // link with null.
                    if (deepLink != null) {
                        i("Received deep link: " + deepLink);
                        mViewModel.setDeepLink(deepLink);
                    } else {
                        mViewModel.setDeepLink(null);
                    }
                    mViewModel.setNotificationIntent(null);
                } else if (intent.getBooleanExtra("data_is_from_notification", false)) {
                    mViewModel.setDeepLink(null);
                    mViewModel.setNotificationIntent(intent);
                } else if (intent.hasExtra("action")) {
                    PushAction enda_action = intent.getParcelableExtra("action");
                    d("start enda action");
                    if (enda_action != null && !enda_action.getAction().isEmpty()) {
                        d("enda push action " + enda_action.getAction());
                        Intent action_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(enda_action.getAction()));
                        startActivity(action_intent);
                    }
                }
            }
        } catch (Exception e) {
            e("Caught exception while analysing intent", e);
        } finally {
            // Finish the intent's process so that the next onResume() does not interpret its result again
            setIntent(new Intent());
        }
    }

    /**
     * Launches the in-app review flow once seven days have passed since the first key was added.
     * The experienced flag is set only when the flow completes, so a failed info request leaves it
     * unset and a later call tries again.
     */
    private void suggestToRateAppIfAppropriate() {
        try {
            if (SharedData.getInstance().wasReviewFlowExperienced()) {
                i("In-app review flow was already launched before, quiting");
                return;
            }
            long msAppWasLaunchedForTheFirstTime = SharedData.getInstance().getAppPropFirstKeyAddedMillis();
            // If no key has been added, the stored value is still 0, the threshold becomes
            // 604,800,000, and any current time passes it.
            if (System.currentTimeMillis() > (msAppWasLaunchedForTheFirstTime + APP_USAGE_DURATION_BEFORE_RATING)) {
                // A week has passed since the first key was added, suggesting to rate the app
                i("Suggesting to rate the app");
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The listeners run after this method returns, when the tasks complete, so the
                // surrounding try/catch does not cover anything thrown inside them.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                        flow.addOnCompleteListener(reviewFlowTask -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            i("Review flow was completed");
                            SharedData.getInstance().setAppPropReviewFlowExperienced();
                        });
                    } else {
                        // There was some problem, continue regardless of the result.
                        w("Failed to complete task for requesting review info");
                    }
                });
            } else {
                i("It is too early to rate the app");
            }
        } catch (Exception e) {
            e("Caught exception while trying to suggest reviewing the app", e);
        }
    }

    /**
     * Shared cleanup after a transaction, operation or login screen closes. It makes sure
     * MainFragment is shown, empties every transaction and operation slot in SharedData, clears
     * the intent data, refreshes transactions, hides the action snackbar and may offer the review.
     * The commit at the start lets the instanceof test see a MainFragment that was queued earlier.
     */
    private void updateStateAfterWorkingWithTransactionsAndOperations(boolean shouldSwapNormalOperationsAndTransactions) {
        getSupportFragmentManager().executePendingTransactions(); // state 6 may have added MainFragment
        if (!(getCurrentFragment() instanceof MainFragment)) {
            // Something is wrong, this fragment should be shown
            showFragment(new MainFragment());
        }
        SharedData.getInstance().setCurrentTransaction(null);
        SharedData.getInstance().setCurrentOperation(null);
        SharedData.getInstance().setCurrentTransactionList(null);
        SharedData.getInstance().setCurrentOperationList(null);
        SharedData.getInstance().setCurrentTransactionProcessingError(null);
        mViewModel.clearDataFromIntent(shouldSwapNormalOperationsAndTransactions);
        mViewModel.updateTransactionsForAllKeys();
        hideSnackBarWithAction();
        suggestToRateAppIfAppropriate();
    }

    /**
     * Marks the whole application blocked, removes every posted notification and fades in
     * BlockedAppFragment; view-model state 2 leads here.
     */
    public void blockApp() {
        PayControlApplication.getInstance().setBlocked(true);
        NotificationsManager.getInstance().cancelAllNotifications();
        showFragment(new BlockedAppFragment(), R.anim.fade_in, 0);
    }

    /**
     * Also used by onBackPressed as the closing transition when the task is finished.
     */
    @Override
    protected int exitingAnimation() {
        return R.anim.fade_out;
    }

    @Override
    public Class<MainViewModel> getViewModelClass() {
        return MainViewModel.class;
    }

    /**
     * Opens LoginActivity with the Login object; its return runs the shared cleanup with false.
     * Like the other open methods, it ORs FLAG_ACTIVITY_CLEAR_TOP into the existing flags so none
     * are lost.
     */
    public void login(Login loginInfo) {
        Intent registrationIntent = new Intent(this, LoginActivity.class);
        registrationIntent.setFlags(registrationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        registrationIntent.putExtra("data_login_info", loginInfo);
        mLoginLauncher.launch(registrationIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_bottom, 0));
    }

    /**
     * Status changes are applied only to the session the view model currently holds, matched by
     * session id; with no current session every update is ignored.
     */
    public void notifyKYCSessionStatusChanged(KYCSession session, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
        ms("notifyKYCSessionStatusChanged()");
        if (mViewModel.getKYCSession() == null || !mViewModel.getKYCSession().getSessionId().equals(session.getSessionId())) {
            // This KYC session is not anymore active, ignoring the change
            return;
        }
        // Updating session's status
        mViewModel.setKYCSession(session, extendedSessionStatus);
        if (getCurrentFragment() instanceof MainFragment) {
            ((MainFragment) getCurrentFragment()).updateKYCSession();
        }
        final Runnable action = mViewModel.getActionForSessionStatus(false);
        final int actionStringId = mViewModel.getActionResourceForSessionStatus();

        String title = getString(R.string.common_title_online_registration) + ":\n" +
                getString(TextTools.getKYCSessionStatus(session, extendedSessionStatus));
        // The snackbar gets an action only when the view model supplies both a runnable and a
        // non-zero string resource; otherwise it shows plain text made from the title and status.
        if (action != null && actionStringId != 0) {
            d("Showing snack bar with action");
            showSnackBarWithAction(title, getString(actionStringId), () -> {
                        // If the previous KYC session's state was unresumable, and now everything is fine, launching QR code scanner
                        action.run();
                        if (mViewModel.isReadyToScanQRCodeForNewKYCSession()) {
                            openQrScanner();
                        }
            });
        } else {
           d("Showing regular snack bar");
           showSnackBar(title);
        }
    }

    /**
     * Refreshes the given key's transactions and offers a snackbar. If an operation is given, it
     * opens the operation screen; otherwise it opens the combined list. The operation object
     * itself is not passed on; only whether it is present picks the screen.
     */
    public void notifyNewOperation(PCUser user, Operation operation) {
        ms("notifyNewOperation()");
        mViewModel.updateTransactionsForKey(user);
        final Runnable action;
        if (operation != null) {
            action = () -> openOperation(user);
        } else {
            action = () -> openTransactionsAndOperations(user);
        }
        showSnackBarWithAction(getString(R.string.main_message_new_operation), getString(R.string.main_action_view_details), action);
    }

    /**
     * The key's transactions are refreshed before the auto-sign check, so even a silent, binary
     * auto-signed transaction updates the list.
     */
    public void notifyNewTransaction(PCUser user, Transaction transaction) {
        ms("notifyNewTransaction()");
        mViewModel.updateTransactionsForKey(user);
        final Runnable action;
        if (transaction != null) {
            if (transaction.isBinary() && AutoSigner.getInstance().getAttachedUserId() != null &&
                    AutoSigner.getInstance().getAttachedUserId().equals(user.getUserId())) {
                // Message for notifying about the new transaction should not be shown, because it is going to be auto signed
                i("Transaction will be probably be auto signed, do not show snack bar");
                return;
            }
            action = () -> openTransaction(user, null, R.anim.slide_in_from_right);
        } else {
            action = () -> openTransactionsAndOperations(user);
        }
        showSnackBarWithAction(getString(R.string.main_message_new_transaction), getString(R.string.main_action_view_details), action);
    }

    /**
     * On the support-request fragment, back only slides that fragment out. Elsewhere, two presses
     * within the gap stop all SDK tasks, reset the SDK and finish the task with RESULT_CANCELED; a
     * single press records the time and shows a hint.
     */
    @Override
    public void onBackPressed() {
        if (getCurrentFragment() instanceof CreateSupportRequestFragment) {
            removeCurrentFragment(0, R.anim.slide_out_to_right);
        } else if (System.currentTimeMillis() - mOnBackPressedTime < BACK_PRESSED_GAP_TO_EXIT) {
            TaskManager.stopAllTasks();
            PayControlSdk.reset();
            setResult(RESULT_CANCELED);
            finishAndRemoveTask();
            overridePendingTransition(0, exitingAnimation());
        } else {
            mOnBackPressedTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.main_action_exit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts MainFragment back on screen if it is missing, before the view model reacts to the
     * cancelled credentials.
     */
    @Override
    protected void onCancelledProvidingCredentials() {
        if (!(getCurrentFragment() instanceof MainFragment)) {
            // Something is wrong, this Fragment should be shown
            showFragment(new MainFragment());
        }
        mViewModel.respondToCancelledCredentials();
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ms("onCorrectCredentialsProvided");
        mViewModel.respondToProvidedCredentials();
    }

    /**
     * The initial day/night mode is applied only for the first MainActivity created in this
     * process, and before the base-class setup runs. Only a fresh creation sorts the launch
     * intent; a recreated activity skips it.
     */
    @Override
    protected void onCreatePayControlActivity(boolean isRecreated) {
        if (!PayControlApplication.getInstance().isMainActivityAlreadyCreated()) {
            // Setting day/night mode as early as possible
            ThemesManager.getInstance().applyInitialDayNightMode(this);
        }
        super.onCreatePayControlActivity(isRecreated);
        sInstance = this;
        PayControlApplication.getInstance().setMainActivityAlreadyCreated();
        if (!isRecreated) {
            resolveInitialIntent(getIntent());
        }
    }

    /**
     * Clears the static reference so getInstance no longer returns this activity.
     */
    @Override
    protected void onDestroyPayControlActivity() {
        sInstance = null;
    }

    /**
     * The new intent is sorted first, so the deep link or notification is stored even when the app
     * is not ready. It is then acted on at once only if the view model reports readiness.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ms("onNewIntent()");
        i("Got intent: " + intent);
        resolveInitialIntent(intent);
        // App was launched from a deep link or notification
        if (!mViewModel.isAppReadyToWork()) {
            // Don't do anything, the app is blocked
            w("App is blocked, do nothing with the received intent");
            return;
        }
        checkHowAppWasOpened();
    }

    /**
     * Sets the SDK network timeout to 0 while paused. The receiver is unregistered only if one was
     * created, and any failure is logged rather than thrown.
     */
    @Override
    protected void onPausePayControlActivity() {
        PayControlSdk.setNetworkTimeout(0);
        try {
            if (mConnectionChangesReceiver != null) {
                unregisterReceiver(mConnectionChangesReceiver);
            }
        } catch (Exception e) {
            e("Cannot register receiver for connection updates", e);
        }
    }

    /**
     * Records deliberate denials, so reaskPermissionsIfAppropriate stops asking for those
     * permissions; grants are not recorded here. permissions and grantResults are parallel arrays
     * paired by index i. An empty grantResults array returns before the loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            // Request was cancelled
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        SharedData.getInstance().setAppPropLocationPermissionDeniedDeliberately();
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        SharedData.getInstance().setAppPropReadPhoneStatePermissionDeniedDeliberately();
                    }
                    break;
                case Manifest.permission.BLUETOOTH_CONNECT:
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        SharedData.getInstance().setAppPropBluetoothPermissionDeniedDeliberately();
                    }
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                   if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                       SharedData.getInstance().setAppPropNotificationsPermissionDeniedDeliberately();
                   }
            }
        }
    }

    /**
     * A new receiver for the CONNECTIVITY_CHANGE broadcast is made on every resume, which pairs
     * with the unregister in onPausePayControlActivity. A registration failure is logged and the
     * activity continues without it.
     */
    @Override
    protected void onResumePayControlActivity() {
        try {
            mConnectionChangesReceiver = new ConnectionChangesReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mConnectionChangesReceiver, intentFilter);
        } catch (Exception e) {
            e("Cannot register receiver for connection updates", e);
        }
    }

    /**
     * Turns integer states from the view model into screen changes; values not listed are ignored.
     * fragment is read once on entry, so case 6 tests the fragment that was present before any
     * change in this call.
     */
    @Override
    protected void onViewModelStateReceived(int resultState) {
        Fragment fragment = getCurrentFragment();

        switch (resultState) {
            case 1:
                showFragment(new SplashFragment());
                break;
            case 2:
                blockApp();
                break;
            // Case 3 removes the current fragment and launches migration; the migration callback
            // later shows MainFragment.
            case 3:
                removeCurrentFragment();
                requestMigration();
                break;
            // Case 4 shows EmptyFragment as a placeholder, then lets checkHowAppWasOpened act on
            // any pending notification or deep link.
            case 4:
                showFragment(new EmptyFragment());
                // Showing user their keys or providing instructions
                checkHowAppWasOpened();
                break;
            case 5:
                showFragment(new NoKeysFragment(), R.anim.fade_in, 0);
                break;
            case 6:
                // Case 6 refreshes an existing MainFragment. Otherwise it runs the permission
                // re-ask and fades in a new MainFragment. Transactions are refreshed in both
                // paths.
                if (fragment instanceof MainFragment) {
                    MainFragment mainFragment = (MainFragment)fragment;
                    mainFragment.updateKYCSession();
                    mainFragment.updateKeys();
                } else {
                    // Let's ask permissions for the very first time since user has just provided their credentials
                    reaskPermissionsIfAppropriate();
                    showFragment(new MainFragment(), R.anim.fade_in, 0);
                }
                // Even if user could log out soon, let's request their transactions since it is most likely they did not log out
                mViewModel.updateTransactionsForAllKeys();
                break;
            case 11:
                // Case 11 starts registration only when a user was taken from the session;
                // otherwise it does nothing.
                if (mViewModel.getUserRetrievedFromPCKEYSession() != null) {
                    startRegistration(mViewModel.getUserRetrievedFromPCKEYSession());
                }
                break;
            case 12:
                // Case 12 launches KYCActivity without the JSON extra.
                openKYCSession(null);
                break;
            case 13:
                processOpeningFromIntent();
                break;
            case 14:
                // Case 14 shows EmptyFragment unless it is already displayed, so it is not stacked
                // twice.
                if (!(getCurrentFragment() instanceof EmptyFragment)) {
                    showFragment(new EmptyFragment());
                }
                break;
            case 15:
                // Case 15 follows the same rule as the key-info callback: NoKeysFragment only when
                // no keys and no session remain. It also stops MainFragment's refresh indicator
                // after the removal.
                int currentKeysNumber = mViewModel.getUpdatedUsersInfo().size();
                i("Updated list of the keys, now " + currentKeysNumber + " keys available");
                if (currentKeysNumber == 0 && mViewModel.getKYCSession() == null) {
                    // All keys were deleted, no more keys to be shown
                    i("The only key was deleted, no more keys to be shown");
                    removeCurrentFragment();
                    showFragment(new NoKeysFragment());
                } else {
                    // Removing the deleted key from the list of the keys
                    i("Showing remaining keys");
                    if (getCurrentFragment() instanceof MainFragment) {
                        ((MainFragment) getCurrentFragment()).findAndRemoveDeletedKey();
                        ((MainFragment) getCurrentFragment()).stopRefreshing();
                    }
                }
                break;
            case 16:
                openSupportRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Puts boolean true under data_login_info, the same extra name that login uses for a Login
     * object. The return runs the growth-only key reconciliation.
     */
    public void openBackups() {
        Intent backupsIntent = new Intent(this, BackupsActivity.class);
        backupsIntent.putExtra("data_login_info", true);
        backupsIntent.setFlags(backupsIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mBackupsLauncher.launch(backupsIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_bottom, 0));
    }

    /**
     * A null argument leaves out the JSON extra, so KYCActivity starts without new session data,
     * as state 12 does.
     */
    public void openKYCSession(String kycJSONInfo) {
        Intent kycSessionIntent = new Intent(this, KYCActivity.class);
        if (kycJSONInfo != null) {
            kycSessionIntent.putExtra("data_kyc_json_info", kycJSONInfo);
        }
        kycSessionIntent.setFlags(kycSessionIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mKYCSessionLauncher.launch(kycSessionIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_bottom, 0));
    }

    /**
     * Opens the key's details sliding in from the right, passing the user and the deleted flag.
     * The return is handled by mKeyInfoLauncher.
     */
    public void openKey(PCUser user, boolean isDeleted) {
        Intent keyInfoIntent = new Intent(this, KeyInfoActivity.class);
        keyInfoIntent.setFlags(keyInfoIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        keyInfoIntent.putExtra("data_user", user);
        keyInfoIntent.putExtra("data_is_user_deleted", isDeleted);
        mKeyInfoLauncher.launch(keyInfoIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
    }

    /**
     * The operation screen receives only the user, and its return runs the shared transaction
     * cleanup.
     */
    public void openOperation(PCUser user) {
        Intent intent = new Intent(this, OperationActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data_user", user);
        mTransactionsLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
    }

    /**
     * Unlike the other screens, the scanner launches with no custom animation.
     */
    public void openQrScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mQRScannerLauncher.launch(intent);
    }

    public void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.setFlags(settingsIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mSettingsLauncher.launch(settingsIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
    }

    /**
     * Started with plain startActivity, so no result callback runs when the support screen closes.
     */
    public void openSupportRequest() {
        Intent supportRequestIntent = new Intent(this, SupportRequestActivity.class);
        supportRequestIntent.setFlags(supportRequestIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(supportRequestIntent);
    }

    /**
     * The notification extras are copied after data_user, so a data_user extra inside
     * intentFromNotification would overwrite the one just set.
     */
    public void openTransaction(PCUser user, Intent intentFromNotification, int anim) {
        Intent transactionIntent = new Intent(this, TransactionActivity.class);
        transactionIntent.setFlags(transactionIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        transactionIntent.putExtra("data_user", user);
        if (intentFromNotification != null) {
            transactionIntent.putExtras(intentFromNotification);
        }
        mTransactionsLauncher.launch(transactionIntent, ActivityOptionsCompat.makeCustomAnimation(this, anim, 0));
    }

    public void openTransactionsAndOperations(PCUser user) {
        Intent intent = new Intent(this, TransactionsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data_user", user);
        mTransactionsLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
    }

    /**
     * Checks in a fixed order. A KYC update from the intent comes first and ends processing. Next
     * the user is required, then a transaction beats an operation, which beats the plain list. All
     * five SharedData slots are cleared before one is set, so only the item from this intent is
     * present.
     */
    public void processOpeningFromIntent() {
        ms("process opening from intent");
        try {
            // First of all, checking if KYC session should be opened
            if (mViewModel.isKYCSessionUpdatedFromIntent()) {
                i("Opening KYC session from notification");
                Runnable action = mViewModel.getActionForSessionStatus(true);
                if (action != null) {
                    action.run();
                } else if (getCurrentFragment() instanceof MainFragment) {
                    ((MainFragment) getCurrentFragment()).updateKYCSession();
                }
                return;
            }

            PCUser user = mViewModel.getUserFromIntent();
            if (user == null) {
                e("Cannot extract target user");
                return;
            }
            SharedData.getInstance().setCurrentOperation(null);
            SharedData.getInstance().setCurrentTransaction(null);
            SharedData.getInstance().setCurrentOperationList(null);
            SharedData.getInstance().setCurrentTransactionList(null);
            SharedData.getInstance().setCurrentTransactionProcessingError(null);
            if (mViewModel.getTransactionFromIntent() != null) {
                // Opening from a push with a transaction
                SharedData.getInstance().setCurrentTransaction(mViewModel.getTransactionFromIntent());
                // With an operation type, a carrier intent holding that type and the notification
                // flag is merged into the transaction intent by openTransaction.
                if (mViewModel.getOperationTypeFromIntent() != null) {
                    // Opening from a push with "automatic confirmation" action, trying to start signing
                    Intent intentFromNotification = new Intent();
                    intentFromNotification.putExtra("data_operation_type", mViewModel.getOperationTypeFromIntent());
                    intentFromNotification.putExtra("data_is_from_notification", true);
                    openTransaction(user, intentFromNotification, R.anim.slide_in_from_right);
                } else {
                    openTransaction(user, null, R.anim.slide_in_from_right);
                }
            } else if (mViewModel.getOperationFromIntent() != null) {
                SharedData.getInstance().setCurrentOperation(mViewModel.getOperationFromIntent());
                openOperation(user);
            } else {
                // Opening from a push without transaction and operation
                openTransactionsAndOperations(user);
            }
        } catch (Exception e) {
            e("Caught exception while parsing intent", e);
        }
    }

    /**
     * Does nothing unless MainFragment is displayed. In that case it clears the posted
     * notifications and refreshes the KYC status and all keys' transactions.
     */
    public void refreshAfterEnteringForeground() {
        d("Entered foreground");
        if (getCurrentFragment() instanceof MainFragment) {
            d("MainFragment is shown, updating list of transactions");
            NotificationsManager.getInstance().cancelAllNotifications();
            mViewModel.updateKYCSessionStatus();
            mViewModel.updateTransactionsForAllKeys();
        }
    }

    /**
     * The list is copied into a PCUser array sized to it and passed as a Serializable extra. The
     * migration callback runs whatever the result.
     */
    public void requestMigration() {
        PCUser[] usersToMigrate = new PCUser[mViewModel.getUsersToMigrate().size()];
        mViewModel.getUsersToMigrate().toArray(usersToMigrate);
        Intent migrationIntent = new Intent(this, MigrationActivity.class);
        migrationIntent.putExtra("data_users_array", usersToMigrate);
        migrationIntent.setFlags(migrationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mMigrationLauncher.launch(migrationIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, 0));
    }

    /**
     * Uses the same scheme regex as resolveInitialIntent, but for a plain link string. Unlike
     * there, the notification intent is not cleared, and whatever analyseDeepLink returns, null
     * included, is stored. The activity's intent is replaced with an empty one in every case.
     */
    public void resolveInitialMyTrackerDelayedDeeplink(String deeplink) {
        try {
            if (deeplink != null && deeplink.matches("^\\s?[\\w\\d_-]+://.*")) {
                // App was activated by a deep link
                d("MyTracker deeplink: " + deeplink);
                DeepLink deepLink = TextTools.analyseDeepLink(deeplink);
                i("Received deep link: " + deepLink);
                mViewModel.setDeepLink(deepLink);
            } else{
                i("cause AttributionHandler: deeplink is empty");
                mViewModel.setDeepLink(null);
            }
        } catch (Exception e) {
            e("Caught exception while analysing deeplink", e);
        } finally {
            // Finish the intent's process so that the next onResume() does not interpret its result again
            setIntent(new Intent());
        }
    }

    /**
     * Registration slides in from the bottom, and its return is handled by mRegistrationLauncher;
     * this is reached from a scanned user code and from view-model state 11.
     */
    public void startRegistration(PCUser user) {
        Intent registrationIntent = new Intent(this, RegistrationActivity.class);
        registrationIntent.putExtra("data_user", user);
        registrationIntent.setFlags(registrationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mRegistrationLauncher.launch(registrationIntent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_bottom, 0));
    }
}
