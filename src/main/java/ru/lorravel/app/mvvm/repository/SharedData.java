/*
 * Keeps app-wide state in one lazily created singleton: three private SharedPreferences files
 * (general, app properties, per-key info), push tokens, protection methods, spy-app package names,
 * and in-memory holders for the current operation, transaction, KYC session and processing error.
 * Creating the instance loads stored protection methods and starts the push-token lookup: Firebase
 * is asked asynchronously, HMS is tried only when that attempt fails or throws, and the Edna token
 * is read synchronously. Per-user data is kept as one JSON object string per user id, updated by
 * read-modify-write so that each setter keeps the fields the others wrote. startGIBMobileSdk picks
 * a user, requests scoring settings and builds the MobileSdk object in the success callback, where
 * setLoginForGIBMobileSdk then attaches a user_id; stopGIBMobileSdk drops that object and the
 * cached settings.
 */
package ru.lorravel.app.mvvm.repository;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elvevan.android.push_lite.PushController;
import com.google.firebase.messaging.FirebaseMessaging;
import com.group_ib.sdk.MobileSdk;
import com.group_ib.sdk.b_2;
import com.huawei.hms.aaid.HmsInstanceId;

import logging.LoggerDefaults;
import resources.ResourcesAccessorKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.appearance.AppearanceMode;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.ScoringSettings;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Besides its storage role, the class implements Logger and ResourcesAccessor by delegating every
 * call to LoggerDefaults and ResourcesAccessorKt with itself as the receiver, so code here can
 * call i, w, e, d and getString directly.
 */
public class SharedData implements Logger, ResourcesAccessor {
    /**
     * Names of the three preference files opened in the constructor: general data such as tokens,
     * protection methods and spy apps; app-wide properties; and per-user key info, where each
     * entry is keyed by a PCUser user id.
     */
    public static final String SECTION_GENERAL = "org.payc";
    private static final String SECTION_APP_PROPS = "app_props";
    private static final String SECTION_KEY_INFO = "key_info";
    private static final String KEY_INFO_APP_EXTRA = "key_info_app_extra";
    private static final String KEY_INFO_IS_BACKED_UP = "key_info_is_backed_up";
    private static final String KEY_INFO_IS_NFC_USED = "key_info_is_nfc_used";
    private static final String PREF_FIREBASE_KEY_TOKEN = "key_token";
    private static final String PREF_HMS_KEY_TOKEN = "key_token_hms";
    private static final String PREF_EDNA_KEY_TOKEN = "key_token_edna";
    /**
     * PREF_KEY_PROTECTION holds a JSON array of exported protection methods, and PREF_SPY_APPS
     * holds package names joined by commas.
     */
    private static final String PREF_KEY_PROTECTION = "key_protection"; private static final String PREF_SPY_APPS = "spy_apps";
    private static final String PREF_ROOT_ACCEPTED = "root_accepted";
    private static final String APP_PROP_REVIEW_FLOW_EXPERIENCED = "app_prop_review_flow_experienced";
    private static final String APP_PROP_LAST_USED_USER_ID = "app_prop_last_used_user_id";
    private static final String APP_PROP_FIRST_KEY_ADDED_MILLIS = "app_prop_first_key_added_millis";
    private static final String APP_PROP_APPEARANCE_MODE = "app_prop_appearance_mode";
    private static final String APP_PROP_HOMEPAGE_BUTTON_TITLE = "app_prop_homepage_button_title";
    private static final String APP_PROP_HOMEPAGE_BUTTON_LINK = "app_prop_homepage_button_link";
    private static final String APP_PROP_MIGRATION_ALERT_LAST_SHOWN_MILLIS = "app_prop_migration_alert_last_shown_millis";
    private static final String APP_PROP_NOTIFICATIONS_PERMISSION_WAS_GRANTED = "app_prop_notifications_permission_was_granted";
    private static final String APP_PROP_BLUETOOTH_PERMISSION_WAS_GRANTED = "app_prop_bluetooth_permission_was_granted";
    private static final String APP_PROP_LOCATION_PERMISSION_WAS_GRANTED = "app_prop_location_permission_was_granted";
    private static final String APP_PROP_READ_PHONE_STATE_PERMISSION_WAS_GRANTED = "app_prop_read_phone_state_permission_was_granted";
    private static final String APP_PROP_NOTIFICATIONS_PERMISSION_DENIED_DELIBERATELY = "app_prop_notifications_permission_denied_deliberately";
    private static final String APP_PROP_BLUETOOTH_PERMISSION_DENIED_DELIBERATELY = "app_prop_bluetooth_permission_denied_deliberately";
    private static final String APP_PROP_LOCATION_PERMISSION_DENIED_DELIBERATELY = "app_prop_location_permission_denied_deliberately";
    private static final String APP_PROP_READ_PHONE_STATE_PERMISSION_DENIED_DELIBERATELY = "app_prop_read_phone_state_permission_denied_deliberately";

    /**
     * Each token field mirrors its preference entry once set through its setter; a field stays
     * null while no token has been stored or fetched.
     */
    private String mFirebasePushToken;
    private String mHMSPushToken;
    private String mEdnaPushToken;
    /**
     * In-memory copy of the JSON array under PREF_KEY_PROTECTION; every change to it is followed
     * by saveProtectionMethods, which rewrites the whole array.
     */
    private final ArrayList<ProtectionMethod> mProtectionMethods;
    /**
     * These current-operation, transaction, KYC and error fields are never written to preferences,
     * so they hold values only for the life of the process and start out null.
     */
    private Operation mCurrentOperation;
    private ArrayList<Operation> mCurrentOperationList;
    private Transaction mCurrentTransaction;
    private ArrayList<Transaction> mCurrentTransactionList;
    private TransactionProcessingError mCurrentTransactionProcessingError;
    private KYCSession mKYCSession;
    /**
     * Tri-state: null means no preference was set; the constructor leaves it null and only
     * setDarkModePreferred gives it a value.
     */
    private Boolean mDarkModePreferred;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SharedData instance;
    private final SharedPreferences mSharedPreferences;
    private final SharedPreferences mAppProperties;
    private final SharedPreferences mKeysInfo;
    /**
     * Loaded lazily by getSpyAppsPackages and replaced by updateSpyApps; null means not loaded
     * yet.
     */
    private ArrayList<String> mSpyAppsPackages;

    /**
     * Non-null only between a successful start in startGIBMobileSdk and the next stopGIBMobileSdk;
     * setLoginForGIBMobileSdk does nothing while it is null.
     */
    private MobileSdk mGIBMobileSdk;
    private String mLastAppExtra;
    /**
     * Settings from the last successful scoring start, with the session token already filled in;
     * cleared together with mGIBMobileSdk on stop.
     */
    private ScoringSettings mScoringSettings;

    /**
     * Private so instances come only from getInstance; the preference files must be opened before
     * the protection-method import and the token checks, which read from them.
     */
    private SharedData() {
        i("Creating new SharedData instance");
        mSharedPreferences = PayControlApplication.getInstance().getSharedPreferences(SECTION_GENERAL, Context.MODE_PRIVATE);
        mAppProperties = PayControlApplication.getInstance().getSharedPreferences(SECTION_APP_PROPS, Context.MODE_PRIVATE);
        mKeysInfo = PayControlApplication.getInstance().getSharedPreferences(SECTION_KEY_INFO, Context.MODE_PRIVATE);

        mDarkModePreferred = null;
        i("App will forced into dark mode: " + mDarkModePreferred);

        // импорт протекшн методов
        mProtectionMethods = new ArrayList<>();
        try {
            // A missing entry defaults to the text of an empty JSON array, so a fresh install
            // yields zero methods instead of a parse failure.
            String protectionMethodStorage = mSharedPreferences.getString(PREF_KEY_PROTECTION, new JSONArray().toString());
            JSONArray protectionMethods = new JSONArray(protectionMethodStorage);
            for (int i = 0; i < protectionMethods.length(); i++) {
                ProtectionMethod protectionMethod = ProtectionMethod.importFromJSON(protectionMethods.getJSONObject(i));
                // Entries that import to null are skipped with a warning, so one bad entry does
                // not stop the others from loading.
                if (protectionMethod == null) {
                    w("Could not import protection method from JSON");
                } else {
                    mProtectionMethods.add(protectionMethod);
                }
            }
            i("Successfully imported " + mProtectionMethods.size() + " protection methods");
        } catch (Exception e) {
            e("Importing protection methods from storage failed", e);
        }

        // Runs last so that the token setters it may call find the preference files already
        // opened.
        checkPushToken();
    }

    /**
     * Called only from the Firebase failure paths in checkFirebaseToken. A stored HMS token is
     * reused as is; otherwise a token is requested with the app id from resources and scope "HCM",
     * and only a non-empty result is stored.
     */
    private void checkHMSToken() {
        //HMS check
        mHMSPushToken = mSharedPreferences.getString(PREF_HMS_KEY_TOKEN, null);
        i("HMS push token imported from shared preferences: " + mHMSPushToken);
        if (mHMSPushToken == null) {
            try {
                Context context = PayControlApplication.getInstance();
                String token = HmsInstanceId.getInstance(context).getToken(context.getString(R.string.common_config_huawei_app_id), "HCM");
                i("Get HMS token:" + token);
                if (token != null && !token.isEmpty()) {
                    setHMSPushToken(token);
                }
            } catch (Exception e) {
                e("Failed to get HMS token", e);
            }
        }
    }

    /**
     * The Firebase check returns at once because its result arrives in a listener, while the Edna
     * check below runs synchronously on the calling thread.
     */
    private void checkPushToken() {
        //FireBase check
        checkFirebaseToken();

        //Edna check
        mEdnaPushToken = mSharedPreferences.getString(PREF_EDNA_KEY_TOKEN, null);
        i("Edna push token imported from shared preferences: " + mEdnaPushToken);
        if (mEdnaPushToken == null) {
            try {
                // The field takes whatever getDeviceAddress returns, even an empty string, but
                // only a non-empty value is written to preferences, so an empty result is asked
                // for again on the next start.
                mEdnaPushToken = PushController.getInstance(getContext()).getDeviceAddress();
                i("Taking Edna token from Edna server: " + mEdnaPushToken);
                if (mEdnaPushToken != null && !mEdnaPushToken.isEmpty()) {
                    i("Edna token is exist");
                    setEdnaPushToken(mEdnaPushToken);
                } else {
                    i("Edna token is not exist");
                }
            } catch (Exception e) {
                w("Caught exception while trying to get current push token from Edna server", e);
            }
        }
    }

    // служебные для GIB Mobile SDK
    private String getAppPropLastUsedUserId() {
        return mAppProperties.getString(APP_PROP_LAST_USED_USER_ID, null);
    }

    /**
     * Lazily creates the single instance; the first call therefore reads all three preference
     * files and starts the push-token lookups.
     */
    public static SharedData getInstance() {
        if (instance == null) {
            instance = new SharedData();
        }
        return instance;
    }

    /**
     * Builds a fresh JSON array from the whole in-memory list and replaces the stored text; a
     * method whose export returns null is left out, so it will be missing after the next load.
     * apply writes asynchronously.
     */
    private void saveProtectionMethods() {
        try {
            JSONArray protectionMethodsToSave = new JSONArray();
            for (ProtectionMethod protectionMethod: mProtectionMethods) {
                JSONObject protectionMethodJson = protectionMethod.exportToJson();

                if (protectionMethodJson == null) {
                    w("Protection method for " + protectionMethod.getKeyName() + " was not exported to JSON");
                } else {
                    protectionMethodsToSave.put(protectionMethodJson);
                }
            }
            mSharedPreferences.edit().putString(PREF_KEY_PROTECTION, protectionMethodsToSave.toString()).apply();
        } catch (Exception e) {
            e("Cannot save protection method to shared preferences", e);
        }
    }

    private void setAppPropLastUsedUserId(String userId) {
        mAppProperties.edit().putString(APP_PROP_LAST_USED_USER_ID, userId).apply();
    }

    /**
     * Returns the "username" field of a JSON object string, or null when the input is null, has no
     * such field or is not valid JSON; a parse failure is logged, not thrown.
     */
    private String userNameFromAppExtra(String appExtra) {
        if (appExtra != null) {
            try {
                JSONObject appExtraObj = new JSONObject(appExtra);
                if (appExtraObj.has("username")) {
                    return appExtraObj.getString("username");
                }
            } catch (Exception e) {
                e("Failed to extract username from app extra", e);
            }
        }
        return null;
    }

    /**
     * Every stored method with the same key name is removed before the new one is appended, so key
     * names stay unique and the newest entry sits at the end; the list is then saved.
     */
    public void addProtectionMethod(ProtectionMethod newProtectionMethod) {
        i("Adding new protection method: " + newProtectionMethod);
        Iterator<ProtectionMethod> protectionMethodsIterator = mProtectionMethods.iterator();
        while (protectionMethodsIterator.hasNext()) {
            ProtectionMethod protectionMethod = protectionMethodsIterator.next();

            if (protectionMethod.getKeyName().equals(newProtectionMethod.getKeyName())) {
                protectionMethodsIterator.remove();
                i("Old protection method is removed");
            }
        }
        mProtectionMethods.add(newProtectionMethod);
        saveProtectionMethods();
    }

    /**
     * A stored token is reused without asking Firebase again. Otherwise the token arrives later in
     * the listener, so getFirebasePushToken can still return null right after this call.
     */
    public void checkFirebaseToken() {
        mFirebasePushToken = mSharedPreferences.getString(PREF_FIREBASE_KEY_TOKEN, null);
        i("Firebase push token imported from shared preferences: " + mFirebasePushToken);
        if (mFirebasePushToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                i("Firebase task for token acquisition completed");
                try {
                    if (task.isSuccessful()) {
                        i("Firebase task for token acquisition is successful");
                        String token = task.getResult();
                        i("Currently assigned token: " + token);
                        // The result is stored through the setter, which also writes it to
                        // preferences so later starts take the stored branch.
                        setFirebasePushToken(token);
                    } else {
                        i("Firebase task for token acquisition failed");
                        // Falls back to HMS on an unsuccessful task and, below, on any exception
                        // while reading the result.
                        checkHMSToken();
                    }
                } catch (Exception e) {
                    w("Caught exception while trying to extract current push token from firebase", e);
                    checkHMSToken();
                }
            });
        }
    }

    /**
     * Matches the user's getName against the method key name. Only the first match is removed;
     * true means a method was found and storage was rewritten.
     */
    public boolean deleteProtectionMethod(PCUser key) {
        Iterator<ProtectionMethod> protectionMethodsIterator = mProtectionMethods.iterator();
        while (protectionMethodsIterator.hasNext()) {
            ProtectionMethod protectionMethod = protectionMethodsIterator.next();
            if (protectionMethod.getKeyName().equals(key.getName())) {
                protectionMethodsIterator.remove();
                saveProtectionMethods();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the app-extra string from the user's JSON entry in the key-info file. Returns null
     * when there is no entry, the entry lacks the field, or the stored text fails to parse.
     */
    public String getAppExtra(PCUser user) {
        try {
            if (mKeysInfo.contains(user.getUserId())) {
                JSONObject keyInfo = new JSONObject(mKeysInfo.getString(user.getUserId(), "{}"));
                i("Retrieved data for " + user.getUserId() + ": " + keyInfo);
                if (keyInfo.has(KEY_INFO_APP_EXTRA)) {
                    return keyInfo.getString(KEY_INFO_APP_EXTRA);
                }
            }
        } catch (Exception e) {
            e("Cannot retrieve info about " + user.getUserId(), e);
        }
        return null;
    }

    /**
     * Zero means the value was never set.
     */
    public long getAppPropFirstKeyAddedMillis() {
        return mAppProperties.getLong(APP_PROP_FIRST_KEY_ADDED_MILLIS, 0);
    }

    public String getAppPropHomepageButtonLink() {
        return mAppProperties.getString(APP_PROP_HOMEPAGE_BUTTON_LINK, null);
    }

    public String getAppPropHomepageButtonTitle() {
        return mAppProperties.getString(APP_PROP_HOMEPAGE_BUTTON_TITLE, null);
    }

    /**
     * Zero means the alert time was never recorded.
     */
    public long getAppPropMigrationAlertLastShownMillis() {
        return mAppProperties.getLong(APP_PROP_MIGRATION_ALERT_LAST_SHOWN_MILLIS, 0);
    }

    /**
     * Stores the enum ordinal. A stored 0, a negative value or one at or beyond the number of
     * modes all map to System; with three modes, a stored 3 gives System.
     */
    public AppearanceMode getAppearanceMode() {
        int storedValue = mAppProperties.getInt(APP_PROP_APPEARANCE_MODE, 0);
        if (storedValue <= 0 || storedValue >= AppearanceMode.values().length) {
            return AppearanceMode.System;
        }
        return AppearanceMode.values()[storedValue];
    }

    /**
     * This method and the other ResourcesAccessor overrides only forward to ResourcesAccessorKt
     * with this instance.
     */
    @Override
    public Context getContext() {
        return ResourcesAccessorKt.getContext(this);
    }

    public KYCSession getCurrentKYCSession() {
        return mKYCSession;
    }

    public Operation getCurrentOperation() {
        return mCurrentOperation;
    }

    public ArrayList<Operation> getCurrentOperationList() {
        return mCurrentOperationList;
    }

    public Transaction getCurrentTransaction() {
        return mCurrentTransaction;
    }

    public ArrayList<Transaction> getCurrentTransactionList() {
        return mCurrentTransactionList;
    }

    public TransactionProcessingError getCurrentTransactionProcessingError() {
        return mCurrentTransactionProcessingError;
    }

    @Override
    public float getDimension(int dimenResId) {
        return ResourcesAccessorKt.getDimension(this, dimenResId);
    }

    public String getEdnaPushToken() {
        return mEdnaPushToken;
    }

    /**
     * May be null shortly after startup because the Firebase lookup completes asynchronously.
     */
    public String getFirebasePushToken() {
        return mFirebasePushToken;
    }

    public String getHMSPushToken() {
        return mHMSPushToken;
    }

    /**
     * Only held in memory: setLastAppExtra writes no preference, and nothing here reads the value
     * back.
     */
    public String getLastAppExtra() {
        return mLastAppExtra;
    }

    /**
     * Methods are found by comparing PCUser.getName with getKeyName. Null when none matches.
     */
    public ProtectionMethod getProtectionMethodForUser(PCUser instance) {
        for (ProtectionMethod protectionMethod: mProtectionMethods) {
            if (instance.getName().equals(protectionMethod.getKeyName())) {
                return protectionMethod;
            }
        }
        w("Protection method for user " + instance + " is not found");
        return null;
    }

    @Override
    public String getQuantityString(int resourceId, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, resourceId, quantity);
    }

    @Override
    public Resources getResources() {
        return ResourcesAccessorKt.getResources(this);
    }

    public ScoringSettings getScoringSettings() {
        return mScoringSettings;
    }

    /**
     * On first call splits the stored comma-joined text into the cached list, so "a,b" gives [a,
     * b] and an empty string gives an empty list. The returned object is the cached list itself,
     * so changes by the caller alter the cache but are not saved until updateSpyApps.
     */
    public ArrayList<String> getSpyAppsPackages() {
        if (mSpyAppsPackages == null) {
            mSpyAppsPackages = new ArrayList<>();
            try {
                String spyAppsPackagesStorage = mSharedPreferences.getString(PREF_SPY_APPS, "");
                i("Saved spy apps list: " + spyAppsPackagesStorage);
                if (!spyAppsPackagesStorage.isEmpty()) {
                    String[] packages = spyAppsPackagesStorage.split(",");
                    mSpyAppsPackages.addAll(Arrays.asList(packages));
                }
            } catch (Exception e) {
                e("Cannot import spy apps list", e);
            }
        }
        return mSpyAppsPackages;
    }

    @Override
    public String getString(int stringResId, Object... objects) {
        return ResourcesAccessorKt.getString(this, stringResId, objects);
    }

    /**
     * These logger overrides all forward to LoggerDefaults with this instance, which supplies the
     * tag returned by tag().
     */
    @Override
    public void i(String message) {
        LoggerDefaults.i(this, message);
    }

    /**
     * False when the user has no key-info entry, the entry lacks the backup field, or parsing
     * fails.
     */
    public boolean isBackupCreated(PCUser key) {
        try {
            if (mKeysInfo.contains(key.getUserId())) {
                JSONObject keyInfo = new JSONObject(mKeysInfo.getString(key.getUserId(), "{}"));
                i("Retrieved data for " + key.getUserId() + ": " + keyInfo);
                if (keyInfo.has(KEY_INFO_IS_BACKED_UP)) {
                    return keyInfo.getBoolean(KEY_INFO_IS_BACKED_UP);
                }
            }
        } catch (Exception e) {
            e("Cannot retrieve info about " + key.getUserId(), e);
        }
        return false;
    }

    public Boolean isDarkModePreferred() {
        return mDarkModePreferred;
    }

    /**
     * Same lookup as isBackupCreated but for the NFC field; false is the default for every missing
     * or unreadable case.
     */
    public boolean isNFCUsed(PCUser key) {
        try {
            if (mKeysInfo.contains(key.getUserId())) {
                JSONObject keyInfo = new JSONObject(mKeysInfo.getString(key.getUserId(), "{}"));
                i("Retrieved data for " + key.getUserId() + ": " + keyInfo);
                if (keyInfo.has(KEY_INFO_IS_NFC_USED)) {
                    return keyInfo.getBoolean(KEY_INFO_IS_NFC_USED);
                }
            }
        } catch (Exception e) {
            e("Cannot retrieve info about " + key.getUserId(), e);
        }
        return false;
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }

    /**
     * False until setRootAccepted stores a value.
     */
    public boolean isRootAccepted() {
        return mSharedPreferences.getBoolean(PREF_ROOT_ACCEPTED, false);
    }

    @Override
    public void mf(String message) {
        LoggerDefaults.mf(this, message);
    }

    @Override
    public void ms(String message) {
        LoggerDefaults.ms(this, message);
    }

    /**
     * Null users are ignored. The stored id is what startGIBMobileSdk tries first when it picks a
     * user.
     */
    public synchronized void rememberLastUsedUserForScoring(PCUser user) {
        if (user != null) {
            setAppPropLastUsedUserId(user.getUserId());
        }
    }

    /**
     * Removes the whole JSON entry for the user, dropping app extra, backup and NFC flags
     * together; the return value tells whether an entry existed.
     */
    public boolean removeKeyInfo(PCUser key) {
        if (mKeysInfo.contains(key.getUserId())) {
            mKeysInfo.edit().remove(key.getUserId()).apply();
            return true;
        } else {
            i("No additional data is stored for " + key.getUserId());
            return false;
        }
    }

    /**
     * Reads the existing entry or starts an empty object, sets one field and writes the object
     * back, so the backup and NFC fields survive. With Android's org.json, putting a null value
     * removes the field instead of storing null.
     */
    public void setAppExtra(PCUser key, String value) {
        try {
            JSONObject keyInfo;
            if (mKeysInfo.contains(key.getUserId())) {
                keyInfo = new JSONObject(mKeysInfo.getString(key.getUserId(), "{}"));
            } else {
                keyInfo = new JSONObject();
            }
            i("Retrieved data for " + key.getUserId() + ": " + keyInfo);
            keyInfo.put(KEY_INFO_APP_EXTRA, value);
            String keyInfoToSave = keyInfo.toString();
            i("Saving additional data for key " + key.getUserId() + ": " + keyInfoToSave);
            mKeysInfo.edit().putString(key.getUserId(), keyInfoToSave).apply();
        } catch (Exception e) {
            e("Cannot update info about " + key.getUserId(), e);
        }
    }

    /**
     * The permission setters below only ever store true; none of them clears a flag.
     */
    public void setAppPropBluetoothPermissionDeniedDeliberately() {
        mAppProperties.edit().putBoolean(APP_PROP_BLUETOOTH_PERMISSION_DENIED_DELIBERATELY, true).apply();
    }

    public void setAppPropBluetoothPermissionWasGranted() {
        mAppProperties.edit().putBoolean(APP_PROP_BLUETOOTH_PERMISSION_WAS_GRANTED, true).apply();
    }

    /**
     * Overwrites any earlier value, so keeping the first time is up to the caller.
     */
    public void setAppPropFirstKeyAddedMillis(long currentTimeMillis) {
        mAppProperties.edit().putLong(APP_PROP_FIRST_KEY_ADDED_MILLIS, currentTimeMillis).apply();
    }

    public void setAppPropHomepageButtonLink(String link) {
        mAppProperties.edit().putString(APP_PROP_HOMEPAGE_BUTTON_LINK, link).apply();
    }

    public void setAppPropHomepageButtonTitle(String title) {
        mAppProperties.edit().putString(APP_PROP_HOMEPAGE_BUTTON_TITLE, title).apply();
    }

    public void setAppPropLocationPermissionDeniedDeliberately() {
        mAppProperties.edit().putBoolean(APP_PROP_LOCATION_PERMISSION_DENIED_DELIBERATELY, true).apply();
    }

    public void setAppPropLocationPermissionWasGranted() {
        mAppProperties.edit().putBoolean(APP_PROP_LOCATION_PERMISSION_WAS_GRANTED, true).apply();
    }

    public void setAppPropMigrationAlertLastShownMillis(long currentTimeMillis) {
        mAppProperties.edit().putLong(APP_PROP_MIGRATION_ALERT_LAST_SHOWN_MILLIS, currentTimeMillis).apply();
    }

    public void setAppPropNotificationsPermissionDeniedDeliberately() {
        mAppProperties.edit().putBoolean(APP_PROP_NOTIFICATIONS_PERMISSION_DENIED_DELIBERATELY, true).apply();
    }

    public void setAppPropNotificationsPermissionWasGranted() {
        mAppProperties.edit().putBoolean(APP_PROP_NOTIFICATIONS_PERMISSION_WAS_GRANTED, true).apply();
    }

    public void setAppPropReadPhoneStatePermissionDeniedDeliberately() {
        mAppProperties.edit().putBoolean(APP_PROP_READ_PHONE_STATE_PERMISSION_DENIED_DELIBERATELY, true).apply();
    }

    public void setAppPropReadPhoneStatePermissionWasGranted() {
        mAppProperties.edit().putBoolean(APP_PROP_READ_PHONE_STATE_PERMISSION_WAS_GRANTED, true).apply();
    }

    public void setAppPropReviewFlowExperienced() {
        mAppProperties.edit().putBoolean(APP_PROP_REVIEW_FLOW_EXPERIENCED, true).apply();
    }

    /**
     * The ordinal is stored, so reordering the AppearanceMode constants changes how saved values
     * are read back by getAppearanceMode.
     */
    public void setAppearanceMode(AppearanceMode appearanceMode) {
        mAppProperties.edit().putInt(APP_PROP_APPEARANCE_MODE, appearanceMode.ordinal()).apply();
    }

    /**
     * Read-modify-write of the user's JSON entry: stored {"key_info_is_nfc_used":true} becomes
     * {"key_info_is_nfc_used":true,"key_info_is_backed_up":true} after setBackupCreated(key,
     * true).
     */
    public void setBackupCreated(PCUser key, boolean isBackupCreated) {
        try {
            JSONObject keyInfo;
            if (mKeysInfo.contains(key.getUserId())) {
                keyInfo = new JSONObject(mKeysInfo.getString(key.getUserId(), "{}"));
            } else {
                keyInfo = new JSONObject();
            }
            i("Retrieved data for " + key.getUserId() + ": " + keyInfo);
            keyInfo.put(KEY_INFO_IS_BACKED_UP, isBackupCreated);
            String keyInfoToSave = keyInfo.toString();
            i("Saving additional data for key " + key.getUserId() + ": " + keyInfoToSave);
            mKeysInfo.edit().putString(key.getUserId(), keyInfoToSave).apply();
        } catch (Exception e) {
            e("Cannot update info about " + key.getUserId(), e);
        }
    }

    /**
     * Plain in-memory setters: nothing below copies the argument or writes it to preferences.
     */
    public void setCurrentKYCSession(KYCSession currentKYCSession) {
        this.mKYCSession = currentKYCSession;
    }

    public void setCurrentOperation(Operation currentOperation) {
        this.mCurrentOperation = currentOperation;
    }

    public void setCurrentOperationList(ArrayList<Operation> currentOperationList) {
        this.mCurrentOperationList = currentOperationList;
    }

    public void setCurrentTransaction(Transaction currentTransaction) {
        this.mCurrentTransaction = currentTransaction;
    }

    public void setCurrentTransactionList(ArrayList<Transaction> currentTransactionList) {
        this.mCurrentTransactionList = currentTransactionList;
    }

    public void setCurrentTransactionProcessingError(TransactionProcessingError currentTransactionProcessingError) {
        this.mCurrentTransactionProcessingError = currentTransactionProcessingError;
    }

    /**
     * Once called, the field can never return to null during this process.
     */
    public void setDarkModePreferred(boolean darkModePreferred) {
        mDarkModePreferred = darkModePreferred;
    }

    /**
     * Each token setter updates the field first and then writes the same value to preferences, so
     * the getter and the next start agree.
     */
    public void setEdnaPushToken(String ednaPushToken) {
        this.mEdnaPushToken = ednaPushToken;
        mSharedPreferences.edit().putString(PREF_EDNA_KEY_TOKEN, this.mEdnaPushToken).apply();
    }

    public void setFirebasePushToken(String firebasePushToken) {
        this.mFirebasePushToken = firebasePushToken;
        mSharedPreferences.edit().putString(PREF_FIREBASE_KEY_TOKEN, this.mFirebasePushToken).apply();
    }

    public void setHMSPushToken(String hmsPushToken) {
        this.mHMSPushToken = hmsPushToken;
        mSharedPreferences.edit().putString(PREF_HMS_KEY_TOKEN, this.mHMSPushToken).apply();
    }

    public void setLastAppExtra(String mLastAppExtra) {
        this.mLastAppExtra = mLastAppExtra;
    }

    /**
     * Shortcut with no transaction, so only the stored app extra can supply the user_id.
     */
    public synchronized void setLoginForGIBMobileSdk(PCUser user) {
        setLoginForGIBMobileSdk(user, null);
    }

    /**
     * Same read-modify-write as setBackupCreated, touching only the NFC field.
     */
    public void setNFCUsed(PCUser key, boolean isNFCUsed) {
        try {
            JSONObject keyInfo;
            if (mKeysInfo.contains(key.getUserId())) {
                keyInfo = new JSONObject(mKeysInfo.getString(key.getUserId(), "{}"));
            } else {
                keyInfo = new JSONObject();
            }
            i("Retrieved data for " + key.getUserId() + ": " + keyInfo);
            keyInfo.put(KEY_INFO_IS_NFC_USED, isNFCUsed);
            String keyInfoToSave = keyInfo.toString();
            i("Saving additional data for key " + key.getUserId() + ": " + keyInfoToSave);
            mKeysInfo.edit().putString(key.getUserId(), keyInfoToSave).apply();
        } catch (Exception e) {
            e("Cannot update info about " + key.getUserId(), e);
        }
    }

    public void setRootAccepted(boolean rootAccepted) {
        mSharedPreferences.edit().putBoolean(PREF_ROOT_ACCEPTED, rootAccepted).apply();
    }

    /**
     * Chooses the user in two steps (the stored last-used id, then a sorted fallback), stops any
     * running SDK object and requests scoring settings; setup happens later in the success
     * callback, so the SDK is not running when this method returns.
     */
    public void startGIBMobileSdk() {
        List<PCUser> usersList = PCUsersManager.getAllUsers();

        // попытаться взять из Prefs
        PCUser finalUser = null;
        String lastUsedUserId = getAppPropLastUsedUserId();
        // Ids are compared ignoring case; a stored id that no longer matches any user falls
        // through to the fallback.
        if (lastUsedUserId != null) {
            for (PCUser user : usersList) {
                if (lastUsedUserId.equalsIgnoreCase(user.getUserId())) {
                    finalUser = user;
                    d("Last used user for scoring: " + finalUser.getUserId());
                    break;
                }
            }
        }

        // либо взять последнего из тех кто с флагом Профайлинга
        if (finalUser == null) {
            // Fallback keeps users whose isSuspended() returns true and orders them by getEmail()
            // parsed as an integer, largest first; with values "5" and "12", the "12" user comes
            // first and is chosen.
            List<PCUser> scoringEnabledUsers = usersList.stream()
                    .filter(PCUser::isSuspended)
                    .sorted((user1, user2) -> {
                        try {
                            // A null or non-numeric value throws NumberFormatException, and that
                            // pair then compares as equal instead of breaking the sort.
                            return Integer.compare(Integer.parseInt(user2.getEmail()), Integer.parseInt(user1.getEmail()));
                        } catch (NumberFormatException ignored) {
                            return 0;
                        }
                    }).collect(Collectors.toList());
            if (scoringEnabledUsers.size() > 0) {
                finalUser = scoringEnabledUsers.get(0);
            }
        }

        // With no user chosen, any running SDK object is stopped so scoring does not keep running
        // for a removed user.
        if (finalUser == null) {
            i("No users with enabled scoring");
            stopGIBMobileSdk();
            return;
        }

        i("Initializing GIB SDK for user " + finalUser.getUserId());
        // Stops the old object before the asynchronous request, so for the time the request takes,
        // mGIBMobileSdk and mScoringSettings are null.
        stopGIBMobileSdk();

        // Получаем настройки для GIB Mobile SDK
        PCUser finalUser1 = finalUser;
        // finalUser is reassigned above, so an effectively final copy is needed for the anonymous
        // callback to capture it.
        PCUsersManager.requestScoringSettings(finalUser, new SessionCallback() {
            @Override
            public void error(PCError error, ApiError apiError) {
                // Logs the PCError when present, otherwise the ApiError; the SDK object stays
                // stopped.
                SharedData.this.e("Failed to get scoring settings: " + TextTools.getErrorText((error == null) ? apiError : error));
            }

            @Override
            public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

            @Override
            public void onTaskCreated(PayTask payTask) { CallbackUtils.bindTaskCallback(this, payTask);
            }

            @Override
            public void success(ScoringSettings scoringSettings) {
                SharedData.this.i("Got scoring settings for user " + finalUser1.getUserId());
                MobileSdk.f();
                PayControlApplication payControlApplication = PayControlApplication.getInstance();

                // The built object is stored in mGIBMobileSdk before setLoginForGIBMobileSdk runs,
                // because that method returns without doing anything while the field is null.
                try {
                    b_2.a();
                    // Instantiate and configure mobile sdk
                    mGIBMobileSdk =
                            MobileSdk.g(payControlApplication)
                                    .m(1)
                                    .o(scoringSettings.getTargetUrl())
                                    .l(scoringSettings.getCustomerId());

                    // Set login for GIBSDK data collection
                    setLoginForGIBMobileSdk(finalUser1);

                    // Each capability name from the settings is converted with valueOf; an unknown
                    // name throws IllegalArgumentException, which the inner catch logs before
                    // moving to the next name.
                    for (String capability : scoringSettings.getCapabilities()) {
                        try {
                            MobileSdk.Capability availableCapability =
                                    MobileSdk.Capability.valueOf(capability);

                            switch (availableCapability) {
                                // Both location-based capabilities are handed to the SDK object
                                // only if coarse or fine location permission is granted; otherwise
                                // they are skipped with a warning.
                                case LocationCapability:
                                case AccessPointsCollectionCapability: {
                                    if (
                                            payControlApplication.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                                                    || payControlApplication.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                                    ) {
                                        mGIBMobileSdk.e(availableCapability);
                                    } else {
                                        SharedData.this.w("No permission granted for " + capability);
                                    }
                                    break;
                                }

                                // Requires READ_PHONE_STATE; without it the capability is skipped.
                                case CellsCollectionCapability: {
                                    if (payControlApplication.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                                        mGIBMobileSdk.e(availableCapability);
                                    } else {
                                        SharedData.this.w("No permission granted for " + capability);
                                    }
                                    break;
                                }

                                // Any other known capability needs no runtime permission check
                                // here and is always handed over.
                                default: {
                                    mGIBMobileSdk.e(availableCapability);
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            SharedData.this.w("Incorrect capability " + capability, e);
                        }
                    }

                    // Every attribute pair from the settings is passed on unchanged, in the map's
                    // key order.
                    for (String key : scoringSettings.getAttributes().keySet()) {
                        mGIBMobileSdk.j(key, scoringSettings.getAttributes().get(key));
                    }

                    // A new random UUID per start gives each start a different session id.
                    String sessionId = UUID.randomUUID().toString();
                    mGIBMobileSdk.n(sessionId);

                    // The same id is copied into the settings so code reading getScoringSettings
                    // sees the session in use.
                    scoringSettings.setSessionToken(sessionId);

                    // Cached only after the session token is set, so getScoringSettings returns
                    // null until setup has got this far.
                    mScoringSettings = scoringSettings;
                    mGIBMobileSdk.h();
                    SharedData.this.d("Started GIB Mobile SDK for user " + finalUser1.getUserId() + " with session id " + sessionId);
                } catch(Error | Exception e) {
                    SharedData.this.e("Failed to init GIB Mobile SDK", e);
                }

            }
        });
    }

    /**
     * Does nothing when no object is held. Clearing both fields makes setLoginForGIBMobileSdk a
     * no-op and getScoringSettings return null until the next successful start.
     */
    public synchronized void stopGIBMobileSdk() {
        if (mGIBMobileSdk != null) {
            mGIBMobileSdk.q();
            mGIBMobileSdk = null;
            mScoringSettings = null;
        }
    }



    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    /**
     * Shows only the tokens and protection methods; preference flags and in-memory session state
     * are left out.
     */
    @Override
    public String toString() {
        return "SharedData{" +
                "mFirebasePushToken='" + mFirebasePushToken + '\'' +
                ", mHMSPushToken='" + mHMSPushToken + '\'' +
                ", mEdnaPushToken='" + mEdnaPushToken + '\'' +
                ", mProtectionMethods=" + mProtectionMethods +
                '}';
    }

    /**
     * Keeps the given list as the cache and stores its items joined by commas: [a, b, c] becomes
     * "a,b,c", and an empty list becomes "", which getSpyAppsPackages reads back as an empty list.
     * A name containing a comma would be split on reload, and a null list throws at size().
     */
    public void updateSpyApps(ArrayList<String> spyApps) {
        mSpyAppsPackages = spyApps;
        StringBuilder packagesToSave = new StringBuilder();
        int size = mSpyAppsPackages.size();
        for (int i = 0; i < size; i++) {
            String spyApp = mSpyAppsPackages.get(i);
            packagesToSave.append(spyApp);
            // The separator goes only between items, so there is no trailing comma.
            if (i != size - 1) {
                packagesToSave.append(',');
            }
        }
        mSharedPreferences.edit().putString(PREF_SPY_APPS, packagesToSave.toString()).apply();
    }

    @Override
    public void v(String message) {
        LoggerDefaults.v(this, message);
    }

    @Override
    public void w(String message) {
        LoggerDefaults.w(this, message);
    }

    /**
     * Deliberate-denial flags all default to false when never set.
     */
    public boolean wasBluetoothPermissionDeniedDeliberately() {
        return mAppProperties.getBoolean(APP_PROP_BLUETOOTH_PERMISSION_DENIED_DELIBERATELY, false);
    }


    /**
     * Unlike location and phone state, the Bluetooth and notifications granted flags default to
     * true when never set.
     */
    public boolean wasBluetoothPermissionGranted() {
        return mAppProperties.getBoolean(APP_PROP_BLUETOOTH_PERMISSION_WAS_GRANTED, true);
    }

    public boolean wasLocationPermissionDeniedDeliberately() {
        return mAppProperties.getBoolean(APP_PROP_LOCATION_PERMISSION_DENIED_DELIBERATELY, false);
    }

    /**
     * Defaults to false until setAppPropLocationPermissionWasGranted stores true.
     */
    public boolean wasLocationPermissionGranted() {
        return mAppProperties.getBoolean(APP_PROP_LOCATION_PERMISSION_WAS_GRANTED, false);
    }

    public boolean wasNotificationsPermissionDeniedDeliberately() {
        return mAppProperties.getBoolean(APP_PROP_NOTIFICATIONS_PERMISSION_DENIED_DELIBERATELY, false);
    }

    /**
     * Defaults to true when never set, as for Bluetooth.
     */
    public boolean wasNotificationsPermissionGranted() {
        return mAppProperties.getBoolean(APP_PROP_NOTIFICATIONS_PERMISSION_WAS_GRANTED, true);
    }

    public boolean wasReadPhoneStatePermissionDeniedDeliberately() {
        return mAppProperties.getBoolean(APP_PROP_READ_PHONE_STATE_PERMISSION_DENIED_DELIBERATELY, false);
    }

    public boolean wasReadPhoneStatePermissionGranted() {
        return mAppProperties.getBoolean(APP_PROP_READ_PHONE_STATE_PERMISSION_WAS_GRANTED, false);
    }

    /**
     * False until setAppPropReviewFlowExperienced stores true.
     */
    public boolean wasReviewFlowExperienced() {
        return mAppProperties.getBoolean(APP_PROP_REVIEW_FLOW_EXPERIENCED, false);
    }

    @Override
    public void d(String message) {
        LoggerDefaults.d(this, message);
    }

    @Override
    public void e(String message) {
        LoggerDefaults.e(this, message);
    }

    @Override
    public void w(String message, Throwable e) {
        LoggerDefaults.w(this, message, e);
    }

    @Override
    public void e(String message, Throwable e) {
        LoggerDefaults.e(this, message, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }

    /**
     * Runs only while the SDK object exists and a user is given. The username in the stored app
     * extra wins over the one in the transaction raw text; the transaction one is used only when
     * nothing is stored.
     */
    public synchronized void setLoginForGIBMobileSdk(PCUser user, Transaction transaction) {
        if (mGIBMobileSdk != null && user != null) {
            d("Setting user " + user.getUserId() + " for GIBSDK");
            String extra = getAppExtra(user);
            String transactionExtra = null;
            // A transaction without raw text is treated like no transaction.
            if (transaction != null && transaction.getRawText() != null) {
                transactionExtra = transaction.getRawText();
            }

            // Both sources are parsed the same way, so a raw text that is not JSON or has no
            // "username" field yields null.
            String extraUsername = userNameFromAppExtra(extra);
            String transactionUsername = userNameFromAppExtra(transactionExtra);

            // When both are present, the stored username is sent and the transaction one is only
            // logged as ignored.
            if (extraUsername != null) { // из хранилища
                if (transactionUsername != null) {
                    e("username " + transactionUsername + " from transaction data will be ignored");
                }
                d("Setting saved user_id for GIB SDK: " + extraUsername);
                mGIBMobileSdk.j("user_id", extraUsername);
            } else if (transactionUsername != null) {
                setAppExtra(user, transactionExtra);
                d("Setting user_id from transaction for GIB SDK: " + transactionUsername);
                mGIBMobileSdk.j("user_id", transactionUsername);
            } else {
                // With no username from either source, the user_id attribute is left unchanged.
                w("No username available, attribute 'user_id' will not be set for GIBSDK");
            }
        }
    }
}
