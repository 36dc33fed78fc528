/*
 * Drives the main screen: a startup sequence on worker threads (SDK initialisation, a minimum
 * splash delay, the root check, loading keys and the migration check) ends in an integer state
 * that the screen reacts to through postState or setState. Later flows refresh per-key transaction
 * and operation counts, complete pending key registration, renew themes, handle notification and
 * deep-link launches, and track one KYC session. mUsersInfo is the shared list of key rows that
 * most of these flows read, and several of them reassign or change it from worker threads.
 * Registration completion and the backend-check confirmation both use the inherited mUser and
 * mProtectionMethod fields, so one has to finish and clear them before the other starts. Row
 * refresh progress and the homepage button title are published through two lazily created LiveData
 * objects.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.DeepLink;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.mvvm.models.UserStatus;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.CryptoUtils;
import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.PushIdHelper;
import ru.lorravel.app.utils.SslPinning;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.pushes.NotificationsManager;

import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.OperationsManager;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.core.PCUsersManager;

public class MainViewModel extends AbstractViewModelWithUser {

    /**
     * Minimum splash time. start() subtracts the time spent initialising from it and waits for
     * whatever is left before calling checkRoot().
     */
    private static final int SPLASH_SCREEN_DURATION_MILLIS = 1200;
    /**
     * Compared in checkMigrationNecessity() with now minus the stored last-shown time. For
     * example, an alert shown 48 hours earlier gives 172,800,000 ms, which is below 259,200,000,
     * so no migration is proposed yet.
     */
    private static final int MIGRATION_ALERT_FREQUENCY_MILLIS = 259200000;        // 3 days

    /**
     * State codes posted to the screen. The values are distinct but not in declaration order,
     * because KEY_REMOVED_ON_SERVER is 15 and sits between 9 and 10, so compare the constants by
     * name rather than by numeric range.
     */
    public static final int READY_TO_SHOW_SPLASH_SCREEN = 1;
    public static final int APP_IS_BLOCKED = 2;
    public static final int MIGRATION_REQUIRED = 3;
    public static final int READY_TO_CHECK_HOW_APP_WAS_OPENED = 4;
    public static final int NO_KEYS_FOUND = 5;
    public static final int KEYS_READY = 6;
    public static final int NO_INTERNET_CONNECTION_AVAILABLE = 7;
    public static final int REFRESHING_TRANSACTIONS = 8;
    public static final int TRANSACTIONS_REFRESHED = 9;
    public static final int KEY_REMOVED_ON_SERVER = 15;
    public static final int KYC_SESSION_STATUS_UPDATED = 10;
    public static final int READY_TO_REGISTER_USER_FROM_KYC_SESSION = 11;
    public static final int READY_TO_OPEN_CURRENT_KYC_SESSION = 12;
    public static final int READY_TO_START_INSTANT_CONFIRMATION = 13;
    public static final int READY_TO_AUTO_CONFIRM_TRANSACTION_WITH_BACKEND_CHECK = 14;
    public static final int READY_TO_SHOW_CREATE_SUPPORT_REQUEST = 16;

    /**
     * Bound to the main looper in initialize(). postLastUpdatedUserInfoIndex() and the delayed
     * KEYS_READY post both go through it, so both need a successful initialize() first.
     */
    private Handler mHandler;
    /**
     * Becomes true only when lookForKeys() runs, which happens after the root check passes or the
     * user accepts it. initialize() resets it to false.
     */
    private boolean mAppReadyToWork;
    /**
     * One row per stored key. It is replaced wholesale in several places and changed in place by
     * getUpdatedUsersInfo(), so an index captured earlier may no longer point to the same key.
     */
    private ArrayList<UserInfo> mUsersInfo;
    /**
     * Filled by checkMigrationNecessity() with the keys whose stored protection method is
     * Fingerprint. It stays null until that check gets past the time throttle.
     */
    private ArrayList<PCUser> mUsersToMigrate;
    private String mBlockingReason;
    private DeepLink mDeepLink;
    /**
     * The user, transaction, operation and operation type taken from a notification or set for
     * instant confirmation. These four fields are set and cleared together in most paths.
     */
    private PCUser mUserFromIntent;
    private Transaction mTransactionFromIntent;
    private Operation mOperationFromIntent;
    private OperationType mOperationTypeFromIntent;
    private MutableLiveData<Integer> mLastUpdatedUserInfoIndex;
    private MutableLiveData<String> mHomepageButtonTitle;
    /**
     * Keys still waiting for registration completion. Each key maps to the push device type to
     * register with, or to null when only its public key is missing. A non-null map means a round
     * is in progress, and clearRegistrationCompletion() ends it.
     */
    HashMap<PCUser, DeviceType> mUsersToUpdate;
    /**
     * Read once by checkIfAppIsOpenedFromNotification(), which nulls it in its finally block.
     */
    private Intent mNotificationIntent;
    /**
     * True only when the last notification carried the id of the KYC session held here.
     */
    private boolean mKYCSessionUpdatedFromIntent;
    private KYCSession mKYCSession;
    private KYCSession.ExtendedSessionStatus mExtendedSessionStatus;
    private String mKYCSessionStatusUpdateError;
    private PCUser mUserRetrievedFromPCKEYSession;
    /**
     * -1 means every key is refreshed. Any other value is the position in mUsersInfo of the single
     * key to refresh.
     */
    private int mIndexOfSingleUserInfoToUpdate;
    /**
     * Set as a side effect of getActionForSessionStatus(). It is true only for a failed or
     * declined session that the user did not decline to restart.
     */
    private boolean mReadyToScanQRCodeForNewKYCSession;
    /**
     * Read by the delayed KEYS_READY post in finishConfirmationOfTransactionWithBackendCheck().
     * True means that post still applies when its delay ends.
     */
    boolean mDelayedStateChangeIsStillRequired;

    /**
     * The splash state and the startup thread begin only when the base initialization succeeds.
     * The handler is created before both, because later flows post through it.
     */
    @Override
    public boolean initialize(Intent intent) {
        mAppReadyToWork = false;
        boolean initialized = super.initialize(intent);
        if (initialized) {
            mHandler = new Handler(Looper.getMainLooper());
            // Posted before start() so the splash screen is up while the worker thread
            // initialises.
            postState(READY_TO_SHOW_SPLASH_SCREEN);
            start();
        }
        return initialized;
    }

    /**
     * start() calls initialisePCSDK() itself on a worker thread, so it is not forced here.
     */
    @Override
    protected boolean shouldForcePCSDKInit() {
        return false;
    }

    @Override
    protected boolean userMustBeSpecifiedAtInitialization() {
        return false;
    }

    @Override
    protected boolean usePlainLoaderForOnlineCredentials() {
        return true;
    }

    /**
     * Runs initialisation off the main thread, then checks how much of the 1200 ms splash budget
     * is left. For example, if initialisation took 900 ms the timer fires checkRoot() after 300
     * ms. If it took 1500 ms, timeUnused is -300 and checkRoot() runs at once on this thread.
     */
    public void start() {
        long timeAtStart = System.currentTimeMillis();
        new Thread(() -> {
            ms("start()");
            i("Initializing PCSDK");
            PayControlApplication.getInstance().initialisePCSDK();
            i("Starting to load shared data");
            // SharedData.getInstance() is evaluated between the two log lines, so any loading it
            // does happens on this worker thread.
            i("Shared data loaded: " + SharedData.getInstance());
            ThemesManager.getInstance().findThemes();
            FileSystemUtils.getInstance().deleteTempLogsArchiveIfAny();
            long timeInUse = System.currentTimeMillis() - timeAtStart;
            long timeUnused = SPLASH_SCREEN_DURATION_MILLIS - timeInUse;
            i("Time left to show splash screen after SDK was initialized: " + timeUnused);
            if (timeUnused > 0) {
                // A new Timer runs its task on its own thread, so checkRoot() runs off the main
                // thread in both branches.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkRoot();
                    }
                }, timeUnused);
            } else {
                checkRoot();
            }
        }).start();
    }

    /**
     * The dialog appears only when the SDK reports root and the user has not accepted it before.
     * Yes continues to lookForKeys(). The checked-state option stores acceptance so later launches
     * skip the dialog. No blocks the app with a reason that getBlockingReason() returns.
     */
    public void checkRoot() {
        ms("checkRoot()");
        if (PayControlSdk.checkRoot() && !SharedData.getInstance().isRootAccepted()) {
            postExtendedMessage(new ExtendedInfo().setTitle(getString(R.string.main_title_root_detected))
                    .setDescription(getString(R.string.main_question_root_detected, getString(R.string.app_name)))
                    .setAction(this::lookForKeys)
                    .setActionText(getString(R.string.common_action_yes))
                    .setOnStateCheckedAction(() -> SharedData.getInstance().setRootAccepted(true))
                    .setOnStateCheckedActionText(getString(R.string.common_action_do_not_ask_again))
                    .setAlternativeAction(() -> {
                        mBlockingReason = getString(R.string.main_message_root_detected, getString(R.string.app_name));
                        postState(APP_IS_BLOCKED);
                    })
                    .setAlternativeActionText(getString(R.string.common_action_no)));
        } else {
            lookForKeys();
        }
    }

    /**
     * Returns true only when all of these hold: the alert was not shown in the last 72 hours, at
     * least one key uses Fingerprint protection, biometry is available, and an encryption cipher
     * can be initialised. mUsersToMigrate is rebuilt only after the time check passes.
     */
    private boolean checkMigrationNecessity() {
        ms("checkMigrationNecessity()");
        long lastShown = SharedData.getInstance().getAppPropMigrationAlertLastShownMillis();
        if (System.currentTimeMillis() - lastShown < MIGRATION_ALERT_FREQUENCY_MILLIS) {
            i("Migration alert was already shown recently");
            return false;
        }
        // Rebuilt from scratch on each check, so keys deleted since the previous check are not
        // carried over.
        mUsersToMigrate = new ArrayList<>();
        for (UserInfo info : mUsersInfo) {
            ProtectionMethod protectionMethod = SharedData.getInstance().getProtectionMethodForUser(info.getUser());
            if (protectionMethod != null && protectionMethod.getType() == ProtectionMethod.Type.Fingerprint) {
                mUsersToMigrate.add(info.getUser());
            }
        }
        if (mUsersToMigrate.size() == 0) {
            i("No keys to be migrated found on the device");
            return false;
        }
        if (!BiometryUtils.getInstance().isBiometryAvailable()) {
            w("Fingerprint usage is unavailable. No migration can be performed");
            return false;
        }
        if (CryptoUtils.getInstance().getInitializedCipherForEncryption(true) == null) {
            w("Cannot init cipher hence cannot do migration (key invalidated: " +
                    CryptoUtils.getInstance().isKeyInvalidated() + ")");
            return false;
        }
        return true;
    }

    /**
     * Write posts READY_TO_SHOW_CREATE_SUPPORT_REQUEST for the screen to act on. The cancel action
     * runs an empty body.
     */
    public void showSupportHelpDialog() {
        postExtendedMessage(new ExtendedInfo()
                .setTitle(getString(R.string.common_title_help_dialog))
                .setDescription(getString(R.string.common_message_help_dialog))
                .setAction(() -> postState(READY_TO_SHOW_CREATE_SUPPORT_REQUEST))
                .setActionText(getString(R.string.common_action_write))
                .setAlternativeAction(() -> {
                })
                .setAlternativeActionText(getString(R.string.common_action_cancel))
                .setAlternativeBackground(R.drawable.background_dialog));
    }

    /**
     * Loads the key rows and adopts the newest KYC session before the migration check, which reads
     * mUsersInfo. The extra SDK start in SharedData and READY_TO_CHECK_HOW_APP_WAS_OPENED happen
     * only when no migration is needed.
     */
    public void lookForKeys() {
        ms("lookForKeys()");
        mAppReadyToWork = true;
        mUsersInfo = PCSDKWrapper.getInstance().getUsersInfo();
        i("Users in storage: " + mUsersInfo.size());
        // Has to come before either state post, so a screen reacting to the state already finds
        // mKYCSession set.
        checkIfKYCSessionExists();
        if (checkMigrationNecessity()) {
            postState(MIGRATION_REQUIRED);
        } else {
            SharedData.getInstance().startGIBMobileSdk();
            postState(READY_TO_CHECK_HOW_APP_WAS_OPENED);
        }
    }

    /**
     * Reads the pending notification intent once and fills the intent fields. With a user extra,
     * the user is matched case-insensitively among mUsersInfo. A transaction or operation is kept
     * only when its id equals the one NotificationsManager last tracked for that user. Without a
     * user extra, it checks whether the intent names the held KYC session. Any exception clears
     * every intent field and returns false.
     */
    public boolean checkIfAppIsOpenedFromNotification() {
        try {
            ms("checkIfAppIsOpenedFromNotification()");
            boolean intentFromNotification = mNotificationIntent != null &&
                    mNotificationIntent.getBooleanExtra(
                            "data_is_from_notification", false);
            if (intentFromNotification) {
                i("App is opened from notification");
                if (mNotificationIntent.hasExtra("data_user")) {
                    // A notification aimed at a user is never treated as a KYC session update.
                    mKYCSessionUpdatedFromIntent = false;
                    mUserFromIntent = null;
                    PCUser trackedUser = ((PCUser)
                            mNotificationIntent.getSerializableExtra("data_user"));
                    for (UserInfo info : mUsersInfo) {
                        if (info.getUser().getUserId().equalsIgnoreCase(trackedUser.getUserId())) {
                            mUserFromIntent = info.getUser();
                            break;
                        }
                    }
                    if (mNotificationIntent.hasExtra("data_transaction_id")) {
                        String transactionId = mNotificationIntent.getStringExtra("data_transaction_id");
                        // Only the one transaction per user held by NotificationsManager can
                        // match. An id that differs from it gives null, and nothing is fetched.
                        Transaction trackedTransaction = NotificationsManager.getInstance().getUserTransactionPairs().get(mUserFromIntent.getUserId());
                        if (trackedTransaction != null && trackedTransaction.getId().equals(transactionId)) {
                            mTransactionFromIntent = trackedTransaction;
                        } else {
                            mTransactionFromIntent = null;
                        }
                    } else {
                        mTransactionFromIntent = null;
                    }
                    if (mNotificationIntent.hasExtra("data_operation_id")) {
                        String operationId = mNotificationIntent.getStringExtra("data_operation_id");
                        Operation trackedOperation = NotificationsManager.getInstance().getUserOperationPairs().get(mUserFromIntent.getUserId());
                        if (trackedOperation != null && trackedOperation.getId().equals(operationId)) {
                            mOperationFromIntent = trackedOperation;
                        } else {
                            mOperationFromIntent = null;
                        }
                    } else {
                        mOperationFromIntent = null;
                    }
                    // Set independently of the ids, so an operation type can be present even when
                    // no operation matched.
                    if (mNotificationIntent.hasExtra("data_operation_type")) {
                        mOperationTypeFromIntent = ((OperationType)
                                mNotificationIntent.getSerializableExtra(
                                        "data_operation_type"));
                    } else {
                        mOperationTypeFromIntent = null;
                    }
                } else {
                    mUserFromIntent = null;
                    mOperationFromIntent = null;
                    mTransactionFromIntent = null;
                    mOperationTypeFromIntent = null;
                    // mKYCSession must already be held, set through lookForKeys() and
                    // checkIfKYCSessionExists(), for a KYC notification to count.
                    if (mKYCSession != null && mNotificationIntent.hasExtra("data_kyc_session_id")) {
                        String sessionId = mNotificationIntent.getStringExtra("data_kyc_session_id");
                        mKYCSessionUpdatedFromIntent = mKYCSession.getSessionId().equals(sessionId);
                        if (mKYCSessionUpdatedFromIntent) {
                            // Swaps the held session for the fresh copy with the same id from
                            // KYCManager's list. If that id is no longer listed, the old object
                            // stays.
                            for (KYCSession session : KYCManager.listSessions()) {
                                if (session.getSessionId().equals(mKYCSession.getSessionId())) {
                                    mKYCSession = session;
                                }
                            }
                        }
                    } else {
                        mKYCSessionUpdatedFromIntent = false;
                    }
                }
                // Shown notifications are dismissed after the intent is read, whatever the intent
                // carried.
                NotificationsManager.getInstance().cancelAllNotifications();
            } else {
                mUserFromIntent = null;
                mOperationFromIntent = null;
                mTransactionFromIntent = null;
                mOperationTypeFromIntent = null;
                mKYCSessionUpdatedFromIntent = false;
            }
            return intentFromNotification;
        } catch (Exception e) {
            mUserFromIntent = null;
            mOperationFromIntent = null;
            mTransactionFromIntent = null;
            mOperationTypeFromIntent = null;
            mKYCSessionUpdatedFromIntent = false;
            e("Caught exception while trying to check intent", e);
            return false;
        } finally {
            // Nulling the intent here means a second call without a new setNotificationIntent()
            // finds no intent and returns false.
            mNotificationIntent = null;
        }
    }

    public void setNotificationIntent(Intent intent) {
        mNotificationIntent = intent;
    }

    /**
     * Drops one key whose row status is DELETED after a refresh. The monitor stops two refresh
     * threads that finish together from deleting at the same time. The method returns right after
     * the first match, so at most one key is handled per call.
     */
    private boolean checkUserDeletedOnServer() {
        synchronized (this) {
            if (mUsersInfo == null) {
                mUsersInfo = getUpdatedUsersInfo();
            }
            for (UserInfo info : mUsersInfo) {
                if (info.getStatus().getStatus() == UserStatus.Status.DELETED) {
                    String userName = info.getUser().getName();
                    i("Trying to delete " + info.getUser());
                    // Deleting wipes the key's fields, so the list the UI reads drops it first.
                    mUsersInfo = new ArrayList<>(mUsersInfo);
                    mUsersInfo.remove(info);
                    boolean themeUpdateRequired = PCSDKWrapper.getInstance().deleteUser(info.getUser(), false);
                    if (themeUpdateRequired) {
                        postAppEvent(AppEvent.ThemeMustBeReapplied);
                    }
                    // Reloaded after deletion so that mUsersInfo matches storage instead of the
                    // trimmed copy.
                    mUsersInfo = PCSDKWrapper.getInstance().getUsersInfo();
                    i(userName + " was deleted on the server");
                    // Posted with no SdkError, so the message is just the key name followed by the
                    // localized deletion text.
                    postDispensableError(null, userName + ": " + getString(R.string.main_error_key_deleted));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on a new thread. With cascadeUpdate true, it returns if a round is already running;
     * when nothing needs registration, it goes on to refresh transactions and renew themes. With
     * cascadeUpdate false and a round running, it resumes that round. Otherwise it scans every key
     * for a missing public key or an outdated push id and starts a round.
     */
    public void completeRegistrationIfNecessary(boolean cascadeUpdate) {
        ms("completeRegistrationIfNecessary()");
        new Thread(() -> {
            try {
                if (mUsersToUpdate != null && cascadeUpdate) {
                    i("cascadeUpdate = true, completeRegistrationIfNecessary is finish");
                    return;
                }
                // An empty list or no connection clears any half-finished round. Only the
                // empty-list case cascades into a transaction and theme refresh.
                if (mUsersInfo == null || mUsersInfo.isEmpty()) {
                    clearRegistrationCompletion();
                    if (cascadeUpdate) {
                        i("cascade updating transactions and themes...");
                        updateTransactionsForAllKeys();
                        renewThemes();
                    }
                    return;
                } else if (!isOnline()) {
                    w("No internet connection, can't check if registration must be completed");
                    clearRegistrationCompletion();
                    return;
                } else if (mUsersToUpdate != null && !cascadeUpdate) {
                    i("continue without cascade");
                    completeRegistrationForRemainingUsers();
                    return;
                }
                mUsersToUpdate = new HashMap<>();
                String pushId;
                DeviceType deviceType;
                PushIdHelper pushIdHelper;
                // The three stored tokens are tried in the order shown, and the first one present
                // sets pushId and deviceType. The helper is only ever given the first two kinds of
                // token. With only the third token stored, its JSON is built from (null, null).
                if (SharedData.getInstance().getEdnaPushToken() != null) {
                    pushId = SharedData.getInstance().getEdnaPushToken();
                    deviceType = DeviceType.Edna;
                    pushIdHelper = new PushIdHelper(SharedData.getInstance().getEdnaPushToken(), SharedData.getInstance().getFirebasePushToken());
                } else if (SharedData.getInstance().getFirebasePushToken() != null) {
                    pushId = SharedData.getInstance().getFirebasePushToken();
                    deviceType = DeviceType.Firebase;
                    pushIdHelper = new PushIdHelper(null, SharedData.getInstance().getFirebasePushToken());
                } else if (SharedData.getInstance().getHMSPushToken() != null) {
                    pushId = SharedData.getInstance().getHMSPushToken();
                    deviceType = DeviceType.HMS;
                    pushIdHelper = new PushIdHelper(null, null);
                } else {
                    pushId = null;
                    deviceType = null;
                    pushIdHelper = new PushIdHelper(null, null);
                }
                i("Current device token: " + pushId + " (" + deviceType + ")");
                for (UserInfo info : mUsersInfo) {
                    boolean keyMissing = info.getUser().getPublicKey() == null;
                    // Outdated means a token is present and the stored push id differs from the
                    // JSON built now. For HMS tokens, only keys with getApiVersion() of 4 or more are
                    // counted.
                    boolean pushIdOutdated = pushId != null
                            && (info.getUser().getRegisteredPushToken() == null || !info.getUser().getRegisteredPushToken().equals(pushIdHelper.buildPushIdJson().toString()))
                            && (deviceType != DeviceType.HMS || info.getUser().getApiVersion() >= 4);
                    if (pushIdOutdated) {
                        i(info.getUser().getRegisteredPushToken() + " is outdated for " +
                                info.getUser().getUserId());
                    }
                    // A key can need both updates. The map stores deviceType when the push id is
                    // outdated, and null when only the public key is missing.
                    // completeRegistrationForRemainingUsers() turns a null into a helper with no
                    // tokens.
                    if (keyMissing ||
                            pushIdOutdated) {
                        if (pushIdOutdated) {
                            mUsersToUpdate.put(info.getUser(), deviceType);
                        } else {
                            mUsersToUpdate.put(info.getUser(), null);
                        }
                    } else {
                        i("Nothing to update for " + info.getUser().getUserId());
                    }
                }
                // An empty map is discarded together with the rest of the round, so the next call
                // does a fresh scan instead of resuming.
                if (mUsersToUpdate.size() == 0) {
                    i("No users found to complete registration");
                    clearRegistrationCompletion();
                    if (cascadeUpdate) {
                        i("cascade updating transactions and themes...");
                        updateTransactionsForAllKeys();
                        renewThemes();
                    }
                    return;
                }
                completeRegistrationForRemainingUsers();
            } catch (Exception e) {
                e("Caught exception while trying to check if registration must be completed", e);
            }
        }).start();
    }

    /**
     * Resets the round and also the inherited mUser and mProtectionMethod, which the backend-check
     * confirmation uses as well.
     */
    private void clearRegistrationCompletion() {
        mUsersToUpdate = null;
        mUser = null;
        mProtectionMethod = null;
    }

    /**
     * Handles one key per call. It picks a key when none is current, builds the push id for that
     * key's recorded device type, and registers it. Success, the connection-type errors and the
     * dialog's Yes all call updateNextUserIfAny(), which removes the key and calls back here until
     * the map is empty. Keys are taken in HashMap iteration order, so their order is not defined.
     */
    private void completeRegistrationForRemainingUsers() {
        if (mUsersToUpdate.size() == 0) {
            i("No more users left to complete registration");
            clearRegistrationCompletion();
            return;
        }
        i("Trying to complete registration for " + mUsersToUpdate.size() + " users");
        // A current mUser that is still in the map is reused. It is replaced only when the map no
        // longer contains it.
        if (mUser == null) {
            i("Extracting next PCUser from map");
            mUser = mUsersToUpdate.keySet().iterator().next();
            mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
        } else if (!mUsersToUpdate.containsKey(mUser)) {
            i("Map does not include PCUser");
            mUser = mUsersToUpdate.keySet().iterator().next();
            mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
        }
        // Reads mUsersToUpdate and mUser when it runs, not when it is built.
        Runnable updateRequest = () -> {
            DeviceType deviceType = mUsersToUpdate.get(mUser);
            PushIdHelper pushIdHelper;
            // Must build the same helper as the outdated check in
            // completeRegistrationIfNecessary(). Both a null device type and HMS get a helper with
            // no tokens.
            if (deviceType == DeviceType.Edna) {
                pushIdHelper = new PushIdHelper(
                        SharedData.getInstance().getEdnaPushToken(),
                        SharedData.getInstance().getFirebasePushToken());
            } else if (deviceType == DeviceType.Firebase) {
                pushIdHelper = new PushIdHelper(null,
                        SharedData.getInstance().getFirebasePushToken());
            } else if (deviceType == DeviceType.HMS) {
                pushIdHelper = new PushIdHelper(null, null);
            } else {
                pushIdHelper = new PushIdHelper(null, null);
            }
            PCUsersManager.registerUser(mUser, pushIdHelper.buildPushIdJson().toString(), deviceType,
                    RegularKeysProcessor.getInstance(), new ActionCallback() {
                    @Override
                    public void error(SdkError error) {
                        // Any progress shown for the handle check is closed before the error is
                        // reported.
                        if (isLiveProcessInProgress()) {
                            notifyLiveProcessFinished();
                        }
                        // Only a ApiError whose getType() is neither 1 nor 2 leads to the dialog that
                        // offers deleting the key. Every other error is just reported, and the
                        // round moves on to the next key.
                        boolean isConnectionIssue = !(error instanceof ApiError &&
                                error.getType() != 1 &&
                                error.getType() != 2);
                        if (isConnectionIssue) {
                            postDispensableError(error, getString(R.string.main_error_key_not_updated, TextTools.name(mUser)));
                            updateNextUserIfAny();
                        } else {
                            ExtendedInfo info = new ExtendedInfo();
                            info.setTitle(getString(R.string.main_title_key_not_updated, TextTools.name(mUser)));
                            String errorString;
                            // The cast holds because this branch is reached only when error is an
                            // ApiError.
                            ApiError apiError = ((ApiError) error);
                            // The text is chosen in this order: HTTP 401 first, then type 6, then
                            // the two public-key error codes, then the generic error text.
                            if (apiError.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                errorString = getString(R.string.registration_error_auth_problem);
                            } else if (apiError.getType() == 6) {
                                errorString = getString(R.string.common_error_device_fingerprint_already_set);
                            } else if (apiError.getErrorCode() == ApiError.ErrorCode.PUBKEY_IS_EMPTY.getCode()) {
                                errorString = getString(R.string.common_error_public_key_empty);
                            } else if (apiError.getErrorCode() == ApiError.ErrorCode.PUBKEY_IS_NOT_EMPTY.getCode()) {
                                errorString = getString(R.string.common_error_public_key_already_set);
                            } else {
                                errorString = TextTools.getErrorText(apiError);
                            }
                            // Yes keeps the key without completed registration and moves on to the
                            // next key. No deletes the key locally.
                            info.setDescription(getString(R.string.main_question_continue_without_public_key, errorString));
                            info.setAction(() -> updateNextUserIfAny());
                            info.setActionText(getString(R.string.common_action_yes));
                            info.setAlternativeAction(() -> {
                                i("Trying to delete " + mUser);
                                boolean themeUpdateRequired = PCSDKWrapper.getInstance().deleteUser(mUser, false);
                                if (themeUpdateRequired) {
                                    postAppEvent(AppEvent.ThemeMustBeReapplied);
                                }
                                mUsersInfo = PCSDKWrapper.getInstance().getUsersInfo();
                                // Deleting the last key while no KYC session is held ends the
                                // round with NO_KEYS_FOUND instead of KEYS_READY.
                                if (mUsersInfo.size() == 0 && mKYCSession == null) {
                                    postState(NO_KEYS_FOUND);
                                    clearRegistrationCompletion();
                                    return;
                                }
                                updateNextUserIfAny();
                            });
                            info.setAlternativeActionText(getString(R.string.common_action_no));
                            postExtendedMessage(info);
                        }
                    }

                    @Override
                    public void success() {
                        // mUser may have been cleared while the request ran. The message is then
                        // skipped, but the round still moves on.
                        if (mUser != null) {
                            postDispensableError(null, getString(R.string.main_message_key_registration_completed, TextTools.name(mUser)));
                        }
                        updateNextUserIfAny();
                    }
                });
        };
        i("Trying to complete registration for " + mUser);
        // A key with no getPublicKey() value first needs a valid handle, checked quietly. The
        // update request runs only from onHandleValid.
        if (mUser.getPublicKey() == null) {
            checkHandle(new CheckHandleCallback() {
                @Override
                public void onHandleValid() {
                    updateRequest.run();
                }

                @Override
                public boolean performOnlineRequestQuietly() {
                    return true;
                }
            });
        } else {
            updateRequest.run();
        }
    }

    /**
     * Removes the finished key, then either continues the round or, once the map is empty, clears
     * it, renews themes and posts KEYS_READY. mProtectionMethod is cleared in both cases so the
     * next key loads its own.
     */
    private void updateNextUserIfAny() {
        if (mUser != null) {
            if (mUsersToUpdate != null) {
                mUsersToUpdate.remove(mUser);
            }
            mUser = null;
        }
        mProtectionMethod = null;
        if (mUsersToUpdate == null || mUsersToUpdate.size() == 0) {
            i("No more users left to complete registration");
            clearRegistrationCompletion();
            renewThemes();
            postState(KEYS_READY);
        } else {
            completeRegistrationForRemainingUsers();
        }
    }

    /**
     * When online with rows loaded, it runs the SSL check for every key and then a cascading
     * registration check, which can go on to refresh transactions and themes. When online before
     * any rows are loaded, it does nothing.
     */
    public void updateStateDependingOnNetworkAvailability(boolean cascadeUpdate) {
        ms("updateStateDependingOnNetworkAvailability(" + cascadeUpdate + ")");
        if (isOnline()) {
            if (mUsersInfo != null) {
                checkSslConfigAndProceed(() -> {
                    completeRegistrationIfNecessary(true);
                });
            }
        } else {
            postState(NO_INTERNET_CONNECTION_AVAILABLE);
        }
    }

    /**
     * Refreshes every key. With an empty list it still posts TRANSACTIONS_REFRESHED, so a caller
     * waiting for that state gets it.
     */
    public void updateTransactionsForAllKeys() {
        ms("updateTransactionsForAllKeys()");
        if (mUsersInfo == null) {
            mUsersInfo = getUpdatedUsersInfo();
        }
        if (mUsersInfo.isEmpty()) {
            i("No keys to load transactions for");
            postState(TRANSACTIONS_REFRESHED);
            return;
        }
        // -1 selects the full range in loadTransactionsAndOperations().
        mIndexOfSingleUserInfoToUpdate = -1;
        // Runs before the online check, so even offline the row index is reset and running tasks
        // are cancelled.
        prepareForUpdate();
        if (isOnline()) {
            postState(REFRESHING_TRANSACTIONS);
            checkSslConfigAndProceed(this::loadTransactionsAndOperations);
        } else {
            postState(NO_INTERNET_CONNECTION_AVAILABLE);
        }
    }

    /**
     * Refreshes a single key found by matching getUserId(). When offline, nothing is loaded and no
     * state is posted.
     */
    public void updateTransactionsForKey(PCUser user) {
        ms("updateTransactionsForKey(" + user.getUserId() + ")");
        if (mUsersInfo == null || mUsersInfo.size() == 0) {
            w("Too early to update transactions, skipping");
            return;
        }
        // A key that is not in the cached list refreshes every key.
        mIndexOfSingleUserInfoToUpdate = -1;
        // For example, with rows for ids A, B and C and user id B, the index becomes 1 and only
        // row 1 is reloaded. The id match here is case-sensitive.
        int i = 0;
        for (UserInfo info : mUsersInfo) {
            if (info.getUser().getUserId().equals(user.getUserId())) {
                mIndexOfSingleUserInfoToUpdate = i;
                break;
            }
            i++;
        }
        prepareForUpdate();
        if (isOnline()) {
            postState(REFRESHING_TRANSACTIONS);
            loadTransactionsAndOperations();
        }
    }

    /**
     * Shared reset before a refresh. It re-reads the homepage button title, posts null as the last
     * updated index, and cancels tasks left over from a previous load.
     */
    private void prepareForUpdate() {
        updateHomepageButton();
        postLastUpdatedUserInfoIndex(null);
        cancelAllTasks();
    }

    /**
     * On a worker thread, starts one transaction-list request per key in the chosen range and
     * waits on a latch with one count per key. Each path counts down once per key. That happens at
     * once for missing, DELETED or BLOCKED rows, after a transaction error that marks the key
     * blocked or deleted, and otherwise inside loadOperationsList(). For example, three rows with
     * index -1 give a latch of 3, and index 1 gives a latch of 1.
     */
    private void loadTransactionsAndOperations() {
        new Thread(() -> {
            ms("loadTransactionsAndOperations");
            int startIndex, endIndex;
            if (mIndexOfSingleUserInfoToUpdate == -1) {
                startIndex = 0;
                // A null list gives an empty range, so the latch starts at zero and await()
                // returns immediately.
                endIndex = mUsersInfo == null ? 0 : mUsersInfo.size();
            } else {
                startIndex = mIndexOfSingleUserInfoToUpdate;
                endIndex = startIndex + 1;
            }
            CountDownLatch cdl = new CountDownLatch(endIndex - startIndex);
            for (int i = startIndex; i < endIndex; i++) {
                final int finalI = i;
                UserInfo userInfo;
                try {
                    // Another flow can replace or shrink mUsersInfo while this loop runs. A row
                    // that has vanished still counts down so the wait can end.
                    userInfo = mUsersInfo.get(i);
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    e("User info at index " + i + " is not available anymore", e);
                    cdl.countDown();
                    continue;
                }
                // Clears the previous error text before the new attempt, so the row shows only
                // this round's messages.
                userInfo.setError(null);
                i("Loading transactions and operations for user " + userInfo.getUser().getUserId());
                if (userInfo.getStatus().getStatus() == UserStatus.Status.DELETED
                        || userInfo.getStatus().getStatus() == UserStatus.Status.BLOCKED) {
                    i("The information for the user " + userInfo.getUser().getUserId() + " will not be loaded because of status = " + userInfo.getStatus().getStatus());
                    cdl.countDown();
                } else {
                    i("Loading list of transactions for user " + userInfo.getUser().getUserId());
                    TransactionsManager.getTransactionList(userInfo.getUser(), new StringArrayListener() {
                        @Override
                        public void error(ApiError apiError) {
                            e(apiError);
                            userInfo.setTransactionsCount(0);
                            // A blocked or deleted answer marks the row and skips operations. Any
                            // other error records its text and still loads operations.
                            UserStatus.Status status = checkStatus(apiError);
                            if (status != null) {
                                userInfo.setStatus(new UserStatus(userInfo.getUser(), status));
                                postLastUpdatedUserInfoIndex(finalI);
                                cdl.countDown();
                            } else {
                                userInfo.setError(getString(R.string.main_error_cannot_load_transactions) + TextTools.getErrorText(apiError));
                                postLastUpdatedUserInfoIndex(finalI);
                                // Load operations regardless of this error
                                loadOperationsList(userInfo, finalI, cdl);
                            }
                        }

                        @Override
                        public void success(String[] ids) {
                            // A successful list clears any earlier blocked or deleted status on
                            // the row.
                            userInfo.setStatus(new UserStatus(userInfo.getUser(), null));
                            userInfo.setTransactionsCount(ids.length);
                            // Load operations regardless of the number of transactions
                            loadOperationsList(userInfo, finalI, cdl);
                        }

                        @Override
                        public void onTaskCreated(PayTask task) {
                            addTask(task);
                        }
                    });
                }
            }
            try {
                i("Awaiting while transactions & operations for all users will be updated");
                cdl.await();
                i("Transactions & operations updated for all users");
                clearTaskQueue();
                // Check if the user was deleted on the server, show a message if that's the case and reset the list of users if necessary
                boolean userDeleted = checkUserDeletedOnServer();
                if (userDeleted) {
                    postState(KEY_REMOVED_ON_SERVER);
                } else {
                    postState(TRANSACTIONS_REFRESHED);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * USER_IS_BLOCKED maps to BLOCKED and USER_IS_DELETED maps to DELETED. Any other code gives
     * null, which callers treat as an ordinary load error.
     */
    private UserStatus.Status checkStatus(ApiError apiError) {
        return apiError.getErrorCode() == ApiError.ErrorCode.USER_IS_BLOCKED.getCode()
                || apiError.getErrorCode() == ApiError.ErrorCode.USER_IS_DELETED.getCode() ?
                apiError.getErrorCode() == ApiError.ErrorCode.USER_IS_BLOCKED.getCode() ?
                        UserStatus.Status.BLOCKED : UserStatus.Status.DELETED : null;
    }

    private void loadOperationsList(UserInfo userInfo, int userIndex, CountDownLatch cdl) {
        // Keys with getApiVersion() below 4 do not load operations. They still report their row and
        // count down once.
        if (userInfo.getUser().getApiVersion() < 4) {
            i("Skipping loading operations for key " + userInfo.getUser().getUserId());
            postLastUpdatedUserInfoIndex(userIndex);
            cdl.countDown();
            return;
        }
        i("Loading list of operations for user " + userInfo.getUser().getUserId());
        OperationsManager.getOperationsList(userInfo.getUser(), new StringArrayCallback() {
            @Override
            public void success(String[] uids) {
                userInfo.setOperationsCount(uids.length);
                postLastUpdatedUserInfoIndex(userIndex);
                cdl.countDown();
            }

            @Override
            public void error(ApiError apiError) {
                e(apiError);
                // The operations message goes on a new line after any transactions message, so one
                // row can show both.
                String errorAppendix = getString(R.string.main_error_cannot_load_operations) + TextTools.getErrorText(apiError);
                if (userInfo.getError() == null) {
                    userInfo.setError(errorAppendix);
                } else {
                    userInfo.setError(userInfo.getError() + "\n" + errorAppendix);
                }
                postLastUpdatedUserInfoIndex(userIndex);
                cdl.countDown();
            }

            @Override
            public void onTaskCreated(PayTask task) {
                addTask(task);
            }
        });
    }

    /**
     * With no rows and no KYC session, it sets NO_KEYS_FOUND; a held session alone is enough for
     * KEYS_READY. Otherwise KEYS_READY is set at once. After the SSL check, registration resumes
     * or starts without cascade, and themes are renewed.
     */
    public void startWorkingWithKeys() {
        if (mUsersInfo == null || (mUsersInfo.size() == 0 && mKYCSession == null)) {
            setState(NO_KEYS_FOUND);
        } else {
            setState(KEYS_READY);
            checkSslConfigAndProceed(() -> {
                completeRegistrationIfNecessary(false);
                renewThemes();
            });
        }
    }

    public String getBlockingReason() {
        return mBlockingReason;
    }

    /**
     * Reconciles the cached rows with the SDK's current users by id, keeping existing rows and
     * their counts and statuses. For example, cached A and B with stored B and C give row B,
     * holding the fresh user object, followed by a new row C. An empty or null cache is simply
     * reloaded from PCSDKWrapper.
     */
    public ArrayList<UserInfo> getUpdatedUsersInfo() {
        if (mUsersInfo == null || mUsersInfo.isEmpty()) {
            mUsersInfo = PCSDKWrapper.getInstance().getUsersInfo();
        } else {
            List<PCUser> freshUsers = PCUsersManager.getAllUsers();
            for (Iterator<UserInfo> iterator = mUsersInfo.iterator(); iterator.hasNext(); ) {
                UserInfo info = iterator.next();
                boolean found = false;
                for (PCUser user : freshUsers) {
                    if (info.getUser().getUserId().equals(user.getUserId())) {
                        info.setUser(user);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    iterator.remove();
                }
            }
            for (PCUser user : freshUsers) {
                boolean found = false;
                for (Iterator<UserInfo> iterator = mUsersInfo.iterator(); iterator.hasNext(); ) {
                    UserInfo info = iterator.next();
                    if (info.getUser().getUserId().equals(user.getUserId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mUsersInfo.add(new UserInfo(user));
                }
                // Keeps mUserFromIntent pointing at the fresh object with the same id, compared
                // case-insensitively.
                if (mUserFromIntent != null && mUserFromIntent.getUserId().equalsIgnoreCase(user.getUserId())) {
                    mUserFromIntent = user;
                }
            }
        }
        return mUsersInfo;
    }

    /**
     * Never returns null. When nothing is cached it installs an empty list without loading from
     * storage.
     */
    public ArrayList<UserInfo> getCachedUsersInfo() {
        if (mUsersInfo == null) {
            mUsersInfo = new ArrayList<>();
        }
        return mUsersInfo;
    }

    public void setDeepLink(DeepLink deepLink) {
        mDeepLink = deepLink;
    }

    /**
     * Turns the pending deep link into launch extras next to data_qr_code_type, or posts an error
     * and returns null. The finally block consumes the link in every case. Depending on the type,
     * it adds an imported key, the key matching a parsed transaction (with the transaction stored
     * in SharedData), login info, raw KYC data, or ids read from a URI query.
     */
    public Intent constructIntentFromDeepLinkIfAny() {
        try {
            if (mDeepLink == null) {
                i("No deep link is set");
                return null;
            } else if (mDeepLink.type == null) {
                postDispensableError(null, getString(R.string.main_error_deep_link_corrupted));
                return null;
            }
            Intent launchIntent = new Intent();
            launchIntent.putExtra("data_qr_code_type", mDeepLink.type);
            switch (mDeepLink.type) {
                case PCUser:
                    PCUser importedKey = PCUsersManager.importUser(mDeepLink.data);
                    if (importedKey == null) {
                        postDispensableError(null, getString(R.string.main_error_deep_link_with_key_corrupted));
                        return null;
                    } else {
                        launchIntent.putExtra("data_user", importedKey);
                    }
                    break;
                case PCTransaction:
                    Transaction importedTransaction = TransactionsManager.parseTransaction(mDeepLink.data);
                    // A transaction without a system id cannot be tied to a key, so it is rejected
                    // the same way as one that cannot be parsed.
                    if (importedTransaction == null || importedTransaction.getSystemId() == null) {
                        e("Failed to import transaction from deep link");
                        postDispensableError(null, getString(R.string.main_error_deep_link_with_transaction_corrupted));
                        return null;
                    }
                    PCUser targetUser = null;
                    // The system id is matched case-insensitively against stored keys, and the
                    // first match wins.
                    for (PCUser user : PCUsersManager.getAllUsers()) {
                        if (user.getUserId().equalsIgnoreCase(importedTransaction.getSystemId())) {
                            targetUser = user;
                            break;
                        }
                    }
                    if (targetUser == null) {
                        postDispensableError(null, getString(R.string.common_error_no_target_user));
                        return null;
                    } else {
                        SharedData.getInstance().setCurrentTransaction(importedTransaction);
                        launchIntent.putExtra("data_user", targetUser);
                    }
                    break;
                case PCLogin:
                    // Only a value already set on loginInfo when login() returns is used.
                    // Otherwise this branch returns null.
                    MutableLiveData<tech.brisavik.sdk.core.Login> loginInfo = new MutableLiveData<>(null);
                    tech.brisavik.sdk.core.Login.login(mDeepLink.data, new tech.brisavik.sdk.core.Login.LoginCallback() {
                        @Override
                        public void error(PCError error) {
                            e("PCLogin was not imported from QR-code");
                            postDispensableError(error, null);
                        }

                        @Override
                        public void success(tech.brisavik.sdk.core.Login login) {
                            i("Imported PCLogin: " + login);
                            loginInfo.setValue(login);
                        }
                    });
                    if (loginInfo.getValue() == null) {
                        return null;
                    } else {
                        launchIntent.putExtra("data_login_info", (Serializable) loginInfo.getValue());
                    }
                    break;
                case PCeKYC:
                    launchIntent.putExtra("data_kyc_json_info", mDeepLink.data);
                    break;
                case None:
                    // For example, a query of user_id=42&transaction_id=7 gives data_user_id 42
                    // and data_transaction_id 7. Without user_id the result is null, while a
                    // missing transaction_id is stored as null.
                    Uri uri = Uri.parse(mDeepLink.data);
                    String userId = uri.getQueryParameter("user_id");
                    String transactionId = uri.getQueryParameter("transaction_id");
                    d("Extracted user id = " + userId + "; transaction id = " + transactionId);
                    if (userId == null) {
                        return null;
                    }
                    launchIntent.putExtra("data_user_id", userId);
                    launchIntent.putExtra("data_transaction_id", transactionId);
                    break;
                default:
                    postDispensableError(null, getString(R.string.main_error_deep_link_corrupted));
                    return null;
            }
            return launchIntent;
        } catch (Exception e) {
            e("Failed to construct an intent from deep link", e);
            postDispensableError(null, getString(R.string.main_error_deep_link_corrupted));
            return null;
        } finally {
            mDeepLink = null;
        }
    }

    public PCUser getUserFromIntent() {
        return mUserFromIntent;
    }

    public Transaction getTransactionFromIntent() {
        return mTransactionFromIntent;
    }

    public Operation getOperationFromIntent() {
        return mOperationFromIntent;
    }

    public OperationType getOperationTypeFromIntent() {
        return mOperationTypeFromIntent;
    }

    /**
     * Created lazily, and every observer gets the same instance.
     */
    public MutableLiveData<Integer> getLastUpdatedUserInfoIndex() {
        if (mLastUpdatedUserInfoIndex == null) {
            mLastUpdatedUserInfoIndex = new MutableLiveData<>();
        }
        return mLastUpdatedUserInfoIndex;
    }

    /**
     * Goes through the main-thread handler, so setValue runs on the main thread even when called
     * from SDK callbacks or worker threads.
     */
    public void postLastUpdatedUserInfoIndex(Integer lastIndex) {
        mHandler.post(() -> getLastUpdatedUserInfoIndex().setValue(lastIndex));
    }

    public MutableLiveData<String> getHomepageButtonTitle() {
        if (mHomepageButtonTitle == null) {
            mHomepageButtonTitle = new MutableLiveData<>(null);
        }
        return mHomepageButtonTitle;
    }

    /**
     * Checks the SSL pinning configuration for every user in the background, then runs the given action
     */
    private void checkSslConfigAndProceed(Runnable afterConfigIsLoaded) {
        new Thread(() -> {
            // One count per key, released when that key's check reports back. With no keys the
            // count is zero and the action runs at once, on this worker thread.
            CountDownLatch cdl = new CountDownLatch(mUsersInfo.size());
            for (UserInfo info : mUsersInfo) {
                SslPinning.checkConfiguration(info.getUser(), s -> cdl.countDown());
            }
            try {
                cdl.await();
                afterConfigIsLoaded.run();
            } catch (InterruptedException e) {
                e("Interrupted", e);
            }
        }).start();
    }

    /**
     * Does nothing when no link is stored. FLAG_ACTIVITY_NEW_TASK lets the start go through
     * getContext() even when that is not an activity context.
     */
    public void tryForwardToHomepageLink() {
        String link = SharedData.getInstance().getAppPropHomepageButtonLink();
        if (link != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                e("cannot open link", e);
                postDispensableError(null, getString(R.string.main_error_deep_link_corrupted));
            }
        }
    }

    public void updateHomepageButton() {
        String title = SharedData.getInstance().getAppPropHomepageButtonTitle();
        // postValue allows calls from worker threads, as prepareForUpdate() makes them.
        getHomepageButtonTitle().postValue(title);
    }

    /**
     * A tracked transaction or operation triggers a full refresh, and a tracked KYC session id
     * triggers a status request. All notifications are then dismissed.
     */
    public void checkActiveNotifications() {
        ms("checkActiveNotifications()");
        HashMap<String, Transaction> transactionPairs = NotificationsManager.getInstance().getUserTransactionPairs();
        HashMap<String, Operation> operationPairs = NotificationsManager.getInstance().getUserOperationPairs();
        if (!transactionPairs.isEmpty() || !operationPairs.isEmpty()) {
            i("Some notifications present, renewing list of transactions and operations");
            updateTransactionsForAllKeys();
        }
        if (NotificationsManager.getInstance().getKYCSessionId() != null) {
            updateKYCSessionStatus();
        }
        NotificationsManager.getInstance().cancelAllNotifications();
    }

    /**
     * Sets the intent fields to the given pair and clears any operation context before posting the
     * state. A null transaction means no particular transaction was chosen.
     */
    private void startInstantConfirmation(PCUser userFromIntent, Transaction transactionFromIntent) {
        ms("startInstantConfirmation");
        mUserFromIntent = userFromIntent;
        mTransactionFromIntent = transactionFromIntent;
        mOperationFromIntent = null;
        mOperationTypeFromIntent = null;
        postState(READY_TO_START_INSTANT_CONFIRMATION);
    }

    /**
     * Passing true also reloads the rows from storage before the intent fields are cleared.
     */
    public void clearDataFromIntent(boolean cleared) {
        if (cleared) {
            mUsersInfo = PCSDKWrapper.getInstance().getUsersInfo();
        }
        mUserFromIntent = null;
        mOperationFromIntent = null;
        mTransactionFromIntent = null;
        mOperationTypeFromIntent = null;
        mKYCSessionUpdatedFromIntent = false;
    }

    /**
     * One theme request per distinct getPublicId(). For example, three keys where two share
     * getPublicId() give two requests.
     */
    private void renewThemes() {
        ms("renewThemes()");
        ArrayList<PCUser> usersForThemeRequest = new ArrayList<>();
        boolean duplicateFound;
        ArrayList<UserInfo> cachedUsersInfo = getCachedUsersInfo();
        for (UserInfo info : cachedUsersInfo) {
            PCUser user = info.getUser();
            duplicateFound = false;
            for (PCUser tempUser : usersForThemeRequest) {
                // The first key seen for each getPublicId() is kept, and later keys with the same
                // id are skipped.
                if (tempUser.getPublicId().equals(user.getPublicId())) {
                    duplicateFound = true;
                    break;
                }
            }
            if (!duplicateFound)
                usersForThemeRequest.add(user);
        }
        renewThemesForRemainingUsers(usersForThemeRequest);
    }

    /**
     * Requests themes one key at a time. Each key is removed from the list before its download,
     * and the callback calls this method again. With nothing left it only validates themes.
     * ThemeMustBeReapplied is posted whenever validation or a download reports a change, so it can
     * be posted several times in one run.
     */
    private void renewThemesForRemainingUsers(ArrayList<PCUser> usersForThemeRequest) {
        int users = usersForThemeRequest.size();
        i("Renewing themes for " + users + " users");
        if (users == 0) {
            if (ThemesManager.getInstance().validateThemes()) {
                postAppEvent(AppEvent.ThemeMustBeReapplied);
            }
            return;
        }
        PCUser user = usersForThemeRequest.remove(0);
        ThemesManager.getInstance().downloadTheme(user, (theme, currentThemeInfoUpdated) -> {
            i("Downloaded a new theme " + theme);
            i("Current theme is updated: " + currentThemeInfoUpdated);
            if (ThemesManager.getInstance().validateThemes() || currentThemeInfoUpdated) {
                postAppEvent(AppEvent.ThemeMustBeReapplied);
            }
            renewThemesForRemainingUsers(usersForThemeRequest);
        });
    }

    /**
     * Does nothing without a held session. Both outcomes set KYC_SESSION_STATUS_UPDATED. An error
     * keeps the old session and stores the error text; success replaces the session and extended
     * status and clears the error.
     */
    public void updateKYCSessionStatus() {
        ms("updateKYCSessionStatus()");
        if(mKYCSession == null) return;
        KYCManager.getSessionStatus(mKYCSession, new KYCManager.SessionStatusCallback() {
            @Override
            public void error(KYCError error) {
                e(error);
                mKYCSessionStatusUpdateError = TextTools.getErrorText(error);
                setState(KYC_SESSION_STATUS_UPDATED);
            }

            @Override
            public void success(KYCSession session, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
                // A failed analysis is logged in detail before the session is stored.
                if (session.getStatus() == KYCSession.SessionStatus.ANALYSIS_FAILED) {
                    (PCSDKWrapper.getInstance()).logDetailedKYCSessionInfo(session, extendedSessionStatus);
                }

                mKYCSession = session;
                mExtendedSessionStatus = extendedSessionStatus;
                mKYCSessionStatusUpdateError = null;
                setState(KYC_SESSION_STATUS_UPDATED);
            }
        });
    }

    /**
     * Keeps the last session KYCManager lists and deletes the others through it, so at most one
     * session is held. When none are listed, mKYCSession keeps its previous value.
     */
    public void checkIfKYCSessionExists() {
        List<KYCSession> sessions = KYCManager.listSessions();
        i("Found " + sessions.size() + " KYC sessions");
        if (sessions.size() > 0) {
            mKYCSession = sessions.remove(sessions.size() - 1);
            i("Extracted KYC session: " + mKYCSession);
            for (KYCSession remainingSession : sessions) {
                KYCManager.deleteSession(remainingSession);
            }
        }
    }

    public KYCSession getKYCSession() {
        return mKYCSession;
    }

    public KYCSession.ExtendedSessionStatus getExtendedSessionStatus() {
        return mExtendedSessionStatus;
    }

    public String getKYCSessionStatusUpdateError() {
        return mKYCSessionStatusUpdateError;
    }

    /**
     * Picks the action behind the session's button and sets mReadyToScanQRCodeForNewKYCSession as
     * a side effect. OCR and in-progress statuses open the session, and PCKEY_READY fetches the
     * key. Failed or declined statuses remove the session unless userDeclined is true, which gives
     * null with the flag false. getActionResourceForSessionStatus() labels the same cases and must
     * stay in step with this method.
     */
    public Runnable getActionForSessionStatus(boolean userDeclined) {
        if (mKYCSession != null && mKYCSession.getStatus() != null) {
            switch (mKYCSession.getStatus()) {
                case OCR_REJECTED_BY_USER:
                case OCR_APPROVED_BY_USER:
                case REQUESTING_VERIFIER:
                case OCR_SUCCESS:
                    mReadyToScanQRCodeForNewKYCSession = false;
                    return () -> {
                        SharedData.getInstance().setCurrentKYCSession(mKYCSession);
                        postState(READY_TO_OPEN_CURRENT_KYC_SESSION);
                    };
                case PCKEY_READY:
                    mReadyToScanQRCodeForNewKYCSession = false;
                    return this::registerPCKeyFromKYCSession;
                case PCKEY_RETRIEVING_FAILED:
                    mReadyToScanQRCodeForNewKYCSession = !userDeclined;
                    return !userDeclined ? this::removeKYCSession : null;
                case VERIFYING_OCR_RESULTS:
                    // Acts only when the verifier failed or asked for credentials. In every other
                    // case it returns null and leaves the flag unchanged.
                    if (mExtendedSessionStatus != null
                            && (mExtendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_FAILED
                            || mExtendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.CREDS_REQUESTED)) {
                        mReadyToScanQRCodeForNewKYCSession = false;
                        return () -> {
                            SharedData.getInstance().setCurrentKYCSession(mKYCSession);
                            postState(READY_TO_OPEN_CURRENT_KYC_SESSION);
                        };
                    }
                    return null;
                case OCR_FAILED:
                    mReadyToScanQRCodeForNewKYCSession = false;
                    return () -> {
                        SharedData.getInstance().setCurrentKYCSession(mKYCSession);
                        postState(READY_TO_OPEN_CURRENT_KYC_SESSION);
                    };
                case DECLINED:
                case VERIFICATION_FAILED:
                case VERIFICATION_DECLINED_BY_USER:
                case BIOMETRY_ANALYSIS_FAILED:
                case ANALYSIS_FAILED:
                    mReadyToScanQRCodeForNewKYCSession = !userDeclined;
                    return !userDeclined ? this::removeKYCSession : null;
                default:
                    mReadyToScanQRCodeForNewKYCSession = false;
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a string resource for the button label, or 0 when no button applies, including when
     * no session is held.
     */
    public int getActionResourceForSessionStatus() {
        if (mKYCSession != null && mKYCSession.getStatus() != null) {
            switch (mKYCSession.getStatus()) {
                case OCR_REJECTED_BY_USER:
                case OCR_APPROVED_BY_USER:
                case REQUESTING_VERIFIER:
                case PCKEY_READY:
                    return R.string.common_action_continue;
                case OCR_SUCCESS:
                    return R.string.common_action_show;
                case VERIFYING_OCR_RESULTS:
                    if (mExtendedSessionStatus != null
                            && (mExtendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_FAILED
                            || mExtendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.CREDS_REQUESTED)) {
                        return R.string.common_action_continue;
                    }
                    return 0;
                case OCR_FAILED:
                    return R.string.common_action_try_again;
                case DECLINED:
                case PCKEY_RETRIEVING_FAILED:
                case VERIFICATION_FAILED:
                case BIOMETRY_ANALYSIS_FAILED:
                case VERIFICATION_DECLINED_BY_USER:
                case ANALYSIS_FAILED:
                    return R.string.main_action_start_from_scratch;
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Stores the session and extended status passed in. Null values clear them.
     */
    public void setKYCSession(KYCSession kycSession, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
        mKYCSession = kycSession;
        mExtendedSessionStatus = extendedSessionStatus;
    }

    /**
     * Shows progress while the key is fetched from the session. Success stores the updated session
     * and the new key, which getUserRetrievedFromPCKEYSession() returns. Failure clears that key
     * and reports the error text through KYC_SESSION_STATUS_UPDATED.
     */
    public void registerPCKeyFromKYCSession() {
        postLiveProcess(getString(R.string.main_message_getting_key), null, null);
        KYCManager.getPCUser(mKYCSession, new KYCManager.GetPCUserCallback() {
            @Override
            public void success(KYCSession session, PCUser newUser) {
                notifyLiveProcessFinished();
                mKYCSession = session;
                mUserRetrievedFromPCKEYSession = newUser;
                postState(READY_TO_REGISTER_USER_FROM_KYC_SESSION);
            }

            @Override
            public void error(KYCError error) {
                notifyLiveProcessFinished();
                e(error);
                mUserRetrievedFromPCKEYSession = null;
                mKYCSessionStatusUpdateError = TextTools.getErrorText(error);
                setState(KYC_SESSION_STATUS_UPDATED);
            }
        });
    }

    /**
     * Deletes the session through KYCManager and clears every KYC field here and in SharedData. It
     * then chooses NO_KEYS_FOUND or KEYS_READY from the reconciled key list.
     */
    public void removeKYCSession() {
        KYCManager.deleteSession(mKYCSession);
        mKYCSession = null;
        mExtendedSessionStatus = null;
        mUserRetrievedFromPCKEYSession = null;
        mKYCSessionStatusUpdateError = null;
        SharedData.getInstance().setCurrentKYCSession(null);
        if (getUpdatedUsersInfo().size() == 0) {
            setState(NO_KEYS_FOUND);
        } else {
            setState(KEYS_READY);
        }
    }

    public PCUser getUserRetrievedFromPCKEYSession() {
        return mUserRetrievedFromPCKEYSession;
    }

    public boolean isKYCSessionUpdatedFromIntent() {
        return mKYCSessionUpdatedFromIntent;
    }

    public boolean isReadyToScanQRCodeForNewKYCSession() {
        return mReadyToScanQRCodeForNewKYCSession;
    }

    public boolean isAppReadyToWork() {
        return mAppReadyToWork;
    }

    public ArrayList<PCUser> getUsersToMigrate() {
        return mUsersToMigrate;
    }

    /**
     * Finds the user with the given id and starts confirmation of the given transaction,
     * or of a pending one if no transaction id is given
     */
    public void startInstantConfirmationForUser(String userId, String transactionId) {
        i("Starting instant confirmation for user with id " + userId + " and transaction with id " + transactionId);
        // Stops a pending delayed KEYS_READY from an earlier backend-check confirmation, so it
        // cannot replace the state this call posts.
        mDelayedStateChangeIsStillRequired = false;
        // Reconciles the rows first, so a key added since the last load can be found.
        if (getUpdatedUsersInfo().isEmpty()) {
            e("No users available to check for a transaction");
            postState(NO_KEYS_FOUND);
            return;
        }
        PCUser targetUser = null;
        for (UserInfo info : mUsersInfo) {
            if (info.getUser().getUserId().equalsIgnoreCase(userId)) {
                targetUser = info.getUser();
                break;
            }
        }
        if (targetUser == null) {
            w("No user found with specified id");
            cancelInstantConfirmation(null, getString(R.string.main_error_cannot_find_key));
            return;
        }
        // Set with the key alone at first. Once a transaction loads, it is set again with that
        // transaction.
        SharedData.getInstance().setLoginForGIBMobileSdk(targetUser);
        PCUser finalTargetUser = targetUser;
        TransactionsManager.getTransactionList(targetUser, new StringArrayListener() {
            @Override
            public void success(String[] transactionIds) {
                d("Loaded " + transactionIds.length + " transactions for user " + userId);
                // With no id and exactly one transaction, that transaction is loaded directly. With
                // no id and two or more, confirmation starts with no transaction chosen. With no id
                // and none, a key with getApiVersion() of 4 or more is checked for operations before
                // giving up.
                if (transactionId == null && transactionIds.length != 1) {
                    i("Transaction id is not specified");
                    if (transactionIds.length > 0) {
                        startInstantConfirmation(finalTargetUser, null);
                    } else {
                        if (finalTargetUser.getApiVersion() >= 4) {
                            OperationsManager.getOperationsList(finalTargetUser, new StringArrayCallback() {
                                @Override
                                public void success(String[] operationIds) {
                                    if (operationIds.length > 0) {
                                        startInstantConfirmation(finalTargetUser, null);
                                    } else {
                                        cancelInstantConfirmation(null, getString(R.string.main_message_no_transactions_for_key, TextTools.name(finalTargetUser)));
                                    }
                                }

                                @Override
                                public void error(ApiError apiError) {
                                    e("Failed to load operations: " + apiError.getMessage());
                                    cancelInstantConfirmation(null, getString(R.string.main_message_no_transactions_for_key, TextTools.name(finalTargetUser)));
                                }
                            });
                        } else {
                            cancelInstantConfirmation(null, getString(R.string.main_message_no_transactions_for_key, TextTools.name(finalTargetUser)));
                        }
                    }
                } else {
                    String transactionIdToLoad;
                    // For example, a requested id "ab" with the list ["AB", "cd"] matches
                    // case-insensitively, and the requested spelling "ab" is what gets loaded.
                    // With no id and exactly one listed transaction, that transaction is loaded.
                    if (transactionId != null) {
                        transactionIdToLoad = null;
                        for (String item : transactionIds) {
                            if (item.equalsIgnoreCase(transactionId)) {
                                transactionIdToLoad = transactionId;
                                break;
                            }
                        }
                    } else {
                        transactionIdToLoad = transactionIds[0];
                    }
                    if (transactionIdToLoad == null) {
                        i("Transaction with id " + transactionId + " does not exist");
                        cancelInstantConfirmation(null, getString(R.string.main_error_cannot_find_transaction));
                    } else {
                        i("Transaction with id " + transactionIdToLoad + " found, loading it");
                        String finalTransactionIdToLoad = transactionIdToLoad;
                        TransactionsManager.getTransaction(finalTargetUser, transactionIdToLoad, new ListResultCallback() {
                            @Override
                            public void success(Transaction transaction) {
                                SharedData.getInstance().setLoginForGIBMobileSdk(finalTargetUser, transaction);
                                i("Transaction with id " + finalTransactionIdToLoad + " loaded successfully");
                                // Transactions of kind WITH_BACKEND_CHECK go through the handle
                                // check and automatic signing instead of opening confirmation
                                // directly.
                                if (transaction.getKind() == Transaction.TransactionKind.WITH_BACKEND_CHECK) {
                                    checkTransactionWithBackendCheck(finalTargetUser, transaction);
                                } else {
                                    startInstantConfirmation(finalTargetUser, transaction);
                                }
                            }

                            @Override
                            public void error(ApiError apiError) {
                                e("Failed to load transaction: " + apiError.getMessage());
                                cancelInstantConfirmation(apiError, getString(R.string.main_error_cannot_load_transaction));
                            }
                        });
                    }
                }
            }

            @Override
            public void error(ApiError apiError) {
                e("Failed to load transactions: " + apiError.getMessage());
                cancelInstantConfirmation(apiError, getString(R.string.main_error_cannot_load_transactions));
            }
        });
    }

    /**
     * Stores the key and transaction in the fields the later steps read. A valid handle clears
     * mUser and opens the normal confirmation. A credentials request posts
     * READY_TO_AUTO_CONFIRM_TRANSACTION_WITH_BACKEND_CHECK, which respondToProvidedCredentials()
     * and respondToCancelledCredentials() then handle.
     */
    private void checkTransactionWithBackendCheck(PCUser user, Transaction transaction) {
        ms("checkTransactionWithBackendCheck");
        mUser = user;
        mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
        mTransactionFromIntent = transaction;
        checkHandle(new CheckHandleCallback() {
            @Override
            public void onHandleValid() {
                ms("onHandleValid");
                mUser = null;
                mProtectionMethod = null;
                startInstantConfirmation(user, transaction);
            }

            @Override
            public boolean performOnlineRequestQuietly() {
                return true;
            }

            @Override
            public void onCredentialsRequested() {
                ms("onCredentialsRequested");
                postState(READY_TO_AUTO_CONFIRM_TRANSACTION_WITH_BACKEND_CHECK);
            }
        });
    }

    /**
     * Decides which flow the credentials were for. If the current key is the first key in
     * mUsersToUpdate, the registration round resumes without cascade. Otherwise a held mUser means
     * the backend-check confirmation continues. With no state set yet, nothing happens.
     */
    public void respondToProvidedCredentials() {
        ms("respondToProvidedCredentials");
        Integer state = getState().getValue();
        d("state in respondToProvidedCredentials: " + state);
        if (state == null) {
            return;
        }
        // Compares against the first key in HashMap iteration order. That is the key
        // completeRegistrationForRemainingUsers() picks when it starts on the map.
        boolean registrationExpected = mUsersToUpdate != null && mUser != null && !mUsersToUpdate.isEmpty() &&
                mUsersToUpdate.keySet().iterator().next().getUserId().equalsIgnoreCase(mUser.getUserId());
        if (registrationExpected) {
            i("Updating public key for " + mUser.getUserId());
            if (isPlainLoaderActive()) {
                deactivatePlainLoaderImmediately();
            }
            postState(KEYS_READY);
            completeRegistrationIfNecessary(false);
        } else if (mUser != null) {
            i("Finishing instant confirmation for " + mUser.getUserId());
            downloadBinaryDataForTransactionWithBackendCheckIfNeededAndStartConfirmation();
        } else {
            e("The user fir which credentials ere asked is lost");
        }
    }

    private void downloadBinaryDataForTransactionWithBackendCheckIfNeededAndStartConfirmation() {
        // With the key and transaction still held, it shows the plain loader and signs. If either
        // is lost, the loader is removed and the state returns to KEYS_READY.
        if (mUser == null || mTransactionFromIntent == null) {
            e("Data for automatic confirmation has been lost");
            if (isPlainLoaderActive()) {
                deactivatePlainLoaderImmediately();
            }
            postState(KEYS_READY);
        } else {
            activatePlainLoaderImmediately();
            // Binary data is downloaded only when hasData() is true and nothing is loaded yet in
            // getBinaryFile(). Otherwise confirmation starts at once.
            if (mTransactionFromIntent.hasData() && mTransactionFromIntent.getBinaryFile() == null) {
                TransactionsManager.getTransactionInfo(mUser, mTransactionFromIntent, new ProgressCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mTransactionFromIntent = transaction;
                        confirmTransactionWithBackendCheck();
                    }

                    @Override
                    public void error(PCError pcError, ApiError apiError) {
                        // The PCError is passed when present, otherwise the ApiError.
                        finishConfirmationOfTransactionWithBackendCheck(pcError == null ? apiError : pcError,
                                getString(R.string.main_error_cannot_autosign_transaction));
                    }

                    @Override
                    public void onTaskCreated(PayTask task) {
                        addTask(task);
                    }
                });
            } else {
                confirmTransactionWithBackendCheck();
            }
        }
    }

    private void confirmTransactionWithBackendCheck() {
        // Signs the single held transaction with the current scoring settings. Results arrive
        // through onNextResult.
        TransactionsManager.signTransactions(mUser, Collections.singletonList(mTransactionFromIntent),
                RegularKeysProcessor.getInstance(), SharedData.getInstance().getScoringSettings(),
                null, new tech.brisavik.sdk.v5.utils.NextResultListener() {
                    @Override
                    public void onNextResult(tech.brisavik.sdk.core.CallbackHolder callbackHolder) {
                        // A non-null getDataBlock() is an error. A null mUser or transaction means
                        // the flow was finished or cancelled while the request was running.
                        if (callbackHolder.getDataBlock() != null) {
                            finishConfirmationOfTransactionWithBackendCheck(callbackHolder.getDataBlock(),
                                    getString(R.string.main_error_cannot_autosign_transaction));
                        } else if (mUser == null || mTransactionFromIntent == null) {
                            w("Confirmation has already been cancelled");
                        } else {
                            // The key is remembered for scoring. If the transaction text holds a
                            // link, it is stored in mLastAppExtra and opened, which makes the
                            // finish step delay KEYS_READY.
                            SharedData.getInstance().rememberLastUsedUserForScoring(mUser);
                            if (mTransactionFromIntent.getRawText() != null &&
                                    TextTools.tryExtractLink(mTransactionFromIntent.getRawText()) != null) {
                                mLastAppExtra = mTransactionFromIntent.getRawText();
                                tryForwardToLink();
                            }
                            finishConfirmationOfTransactionWithBackendCheck(null, null);
                        }
                    }

                    @Override
                    public void error(SdkError sdkError) {
                        finishConfirmationOfTransactionWithBackendCheck(sdkError,
                                getString(R.string.main_error_cannot_autosign_transaction));
                    }
                });
    }

    /**
     * Unwinds only the backend-check credentials request. The key is dropped and
     * startWorkingWithKeys() restores the key list; in any other state nothing changes.
     */
    public void respondToCancelledCredentials() {
        Integer state = getState().getValue();
        if (state == null) {
            return;
        }
        if (state == READY_TO_AUTO_CONFIRM_TRANSACTION_WITH_BACKEND_CHECK) {
            mUser = null;
            mProtectionMethod = null;
            startWorkingWithKeys();
        }
    }

    /**
     * Ends the backend-check confirmation in every outcome. It cancels tasks, clears the shared
     * fields and the loader, and reports any error. KEYS_READY is posted at once, or after 1500 ms
     * when a link was opened, unless mDelayedStateChangeIsStillRequired was cleared in between.
     */
    private void finishConfirmationOfTransactionWithBackendCheck(SdkError error, String errorMessage) {
        ms("finishConfirmationOfTransactionWithBackendCheck");
        // Has to be read before mLastAppExtra is cleared below.
        boolean externalAppWillBeOpened = mLastAppExtra != null;
        cancelAllTasks();
        mUser = null;
        mProtectionMethod = null;
        mUserFromIntent = null;
        mTransactionFromIntent = null;
        mLastAppExtra = null;
        deactivatePlainLoader();
        if (error != null || errorMessage != null) {
            postDispensableError(error, errorMessage);
        }
        if (externalAppWillBeOpened) {
            mDelayedStateChangeIsStillRequired = true;
            mHandler.postDelayed(() -> {
                if (mDelayedStateChangeIsStillRequired) {
                    postState(KEYS_READY);
                }
            }, 1500);
        } else {
            postState(KEYS_READY);
        }
    }

    /**
     * Each failure of instant confirmation reports its error and falls back to KEYS_READY.
     */
    private void cancelInstantConfirmation(SdkError error, String description) {
        postDispensableError(error, description);
        postState(KEYS_READY);
    }
}
