/*
 * Fronts KeyStorage for user records and keeps SDK settings in the same shared preferences file:
 * the first-launch flag, the fingerprint version and random value, an auto-sign JSON string and
 * the license list. Construction runs init. On first launch, init deletes the CryptoStore key and
 * stores one default license, and it then creates the KeyStorage that the record methods need.
 * Settings reads and writes go through PayControlSdk.getContext(), so that context must be
 * available before a StorageManager is built. Record methods report numeric codes: 0 for success,
 * 10 when the record limit is reached and 11 when an update fails.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.PCError;

class StorageManager
{
    /**
     * Utilities.isLegacy() picks between two file names. KeyStorage opens the file by this same
     * name, so records and settings share it.
     */
    static final String prefsName = Utilities.isLegacy() ? "com.safetech.paycontrol.sdk" : "tech.brisavik.sdk.v5";
    private static final String fingerprintVersionKey = "fingerprint_version";
    private static final String fingerprintRandomKey = "fingerprint_random";
    private static final String autoSignKey = "auto_sign";
    static final String firstLaunchKey = Utilities.isLegacy() ? "PayControlFirstLaunch" : "PCSDKFirstLaunch";
    private static final String licensesKey = "licenses";

    /**
     * Upper bound checked by storeRecord. The field is public and not final, so it can be changed
     * at run time.
     */
    public static int maxRecords = 64;
    private KeyStorage storage;

    /**
     * Each value is a JSON key inside a stored user record. Changing a value means records already
     * saved under the old key are no longer read by it.
     */
    enum UserKeyField
    {
        KEYS_TABLE_NAME("keys"),
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_AUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_PUSH_SERVICE_TYPE("key_push_service_type"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),
        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        KEY_VERSION("key_version"),
        KEY_INDEX("key_index"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        ECDSA_KEY_PAIR_ALIAS("ecdsa_key_pair_alias"),
        ECDSA_AUTOSIGN_KEY_PAIR_ALIAS("ecdsa_autosign_key_pair_alias"),
        KEY_EXTERNAL_ALIAS("key_external_alias"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval"),
        KEY_CREDENTIALS_SALT("key_credentials_salt"),
        IS_DELAYED("is_delayed"),
        CAN_SIGN_HASH("can_sign_hash"),
        TYPE("type");

        UserKeyField(String value)
        {
            this.value = value;
        }

        private final String value;

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Constructor
     *
     * @param context A context instance.
     */
    StorageManager(Context context)
    {
        init(context);
    }

    private boolean existsInStorage(PCUser user)
    {
        // A null email means the user has no storage id. Otherwise a full parse of the matching
        // record is done just to test whether it is present.
        return user.email != null && storage.findUser(user.email) != null;
    }

    /**
     * Loads every record just to count them. With 64 records stored, a new one is refused with 10
     * before anything is written; otherwise the result is saveUser's 0 or 6.
     */
    protected int storeRecord(PCUser user, String publicUserID)
    {
        PcLogger.info("PCStorageManager", "   --- storeRecord");

        int numberOfRecords = readAllRecords().size();

        if (numberOfRecords >= maxRecords)
        {
            return 10;
        }

        return storage.saveUser(user, publicUserID);
    }

    String getFingerprint()
    {
        // Only version 2 uses the stored random value. Any other version, including the 3 set by
        // init, yields an empty string.
        return getFingerprintVersion() == 2 ? getFingerprintRandom() : "";
    }

    void setFingerprintVersion(int fingerprintVersion)
    {
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(fingerprintVersionKey, fingerprintVersion);
        edit.apply();
    }

    void init(Context context)
    {
        // The flag is cleared last, so a run that stops before setFirstLaunch repeats the key
        // deletion and the default license on the next start.
        if (isFirstLaunch())
        {
            CryptoStore.deleteKey(context);
            saveLicenses(Collections.singletonList(License2.createDefault()));
            setFirstLaunch(false);
        }

        String fingerprintRandom = getFingerprintRandom();
        int fingerprintVersion = getFingerprintVersion();
        // When neither value was ever saved, the version becomes 3 and getFingerprint returns an
        // empty string.
        if (fingerprintRandom.isEmpty() && fingerprintVersion == 0)
        {
            setFingerprintVersion(3);
        }

        // storage is assigned only here, so every record method depends on init having run.
        storage = new KeyStorage(context);
    }

    void setFirstLaunch(boolean firstLaunch)
    {
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(firstLaunchKey, firstLaunch);
        edit.apply();
    }

    protected boolean deleteRecord(String publicUserID)
    {
        PcLogger.info("PCStorageManager", "   --- deleteRecord");

        // Null or empty ids are refused before any read.
        if (publicUserID == null || publicUserID.isEmpty())
        {
            return false;
        }

        // The id is matched against the stored "_id" field through findUser. The user is read
        // before deletion so that its userId is still known for detaching and for the event.
        PCUser user = readRecord(publicUserID);
        if (user == null || !storage.deleteUser(user.email))
        {
            return false;
        }

        AutoSigner storageManager = PayControlSdk.getInstance().storage;
        // A signer attached to the deleted user is detached; user ids are compared without regard
        // to case.
        if (storageManager.getAttachedUserId() != null && storageManager.getAttachedUserId().equalsIgnoreCase(user.getUserId()))
        {
            storageManager.attach(null, null);
        }

        // Register the key deletion event
        PayControlSdk.getInstance().eventSender.sendSecurityEvent(user, new EventPayload(EventPayload.EventType.KeyDeleted), new ContextSuccessCallback()
        {
            @Override
            public void success()
            {
                PcLogger.debug("PCStorageManager", "The event about key deletion is registered successfully");
            }

            @Override
            public void error(PCError pcError, ApiError apiError)
            {
                // Whichever error is non-null supplies the message. The event outcome is only
                // logged and never changes the value returned below.
                PcLogger.warning("PCStorageManager", "Could not send event about the user deletion " + user.userId + ": " + (pcError != null ? pcError : apiError).getMessage());
            }
        });

        return true;
    }

    boolean saveLicenses(List<License2> licenses)
    {
        try
        {
            SharedPreferences.Editor edit = getEditor();
            JSONArray array = new JSONArray();
            for (License2 license : licenses)
            {
                JSONObject json = LicenseJson.toJson(license);
                // One license that LicenseJson cannot convert ends the save before apply, so the
                // stored list stays as it was.
                if (json == null)
                {
                    return false;
                }

                array.put(json);
            }

            edit.putString(licensesKey, array.toString());
            edit.apply();

            return true;
        }
        catch (Exception e)
        {
            PcLogger.error("PCStorageManager", "Failed to save licenses: ", e);

            return false;
        }
    }

    protected int updateRecord(PCUser user)
    {
        PcLogger.info("PCStorageManager", "   --- updateRecord");

        // The email field holds the storage id.
        String iD = user.getEmail();

        if (iD == null)
        {
            PcLogger.info("PCStorageManager", "Storage ID is null, nothing to update");

            return 11;
        }

        if (existsInStorage(user))
        {
            // Any updateUser failure maps to 11, the same code used for a null id or a missing
            // record.
            return storage.updateUser(user) != -1 ? 0 : 11;
        }
        else
        {
            PcLogger.errorMessage("PCStorageManager", "Storage with id " + user.getEmail() + " was not found");

            return 11;
        }
    }

    SharedPreferences.Editor getEditor()
    {
        // Each call creates a new editor, so every setter applies its own change separately.
        return PayControlSdk.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    }

    protected boolean hasUserName(String name)
    {
        List<PCUser> userList = storage.loadUsers();

        for (PCUser user : userList)
        {
            // Names are compared without regard to case.
            if (user.getName().equalsIgnoreCase(name))
            {
                return true;
            }
        }

        return false;
    }

    String getFingerprintRandom()
    {
        return getPrefs().getString(fingerprintRandomKey, "");
    }

    protected PCUser readRecord(String userEmail)
    {
        PcLogger.info("PCStorageManager", "   --- readRecord");

        return storage.findUser(userEmail);
    }

    int getFingerprintVersion()
    {
        return getPrefs().getInt(fingerprintVersionKey, 0);
    }

    void setAutoSign(String autoSign)
    {
        SharedPreferences.Editor edit = getEditor();
        // Null is stored as "{}", the same value getAutoSign returns when nothing was saved.
        edit.putString(autoSignKey, autoSign != null ? autoSign : "{}");
        edit.apply();
    }

    SharedPreferences getPrefs()
    {
        return PayControlSdk.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    boolean isFirstLaunch()
    {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunch(false) is applied.
        return getPrefs().getBoolean(firstLaunchKey, true);
    }

    /**
     * Read all records from the storage.
     *
     * @return List of PCUser records.
     */
    protected List<PCUser> readAllRecords()
    {
        return storage.loadUsers();
    }

    String getAutoSign()
    {
        return getPrefs().getString(autoSignKey, "{}");
    }

    /**
     * Licenses that LicenseJson returns as null are skipped. An exception ends parsing and returns
     * the licenses read before it, which may be an empty list.
     */
    List<License2> loadLicenses()
    {
        List<License2> licenses = new ArrayList<>();
        try
        {
            String jsonLicenses = getPrefs().getString(licensesKey, "[]");
            PcLogger.verbose("PCStorageManager", "Licenses from storage: " + jsonLicenses);
            JSONArray array = new JSONArray(jsonLicenses);
            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject jsonLicense = array.getJSONObject(i);
                License2 license = LicenseJson.fromJson(jsonLicense);
                if (license != null)
                {
                    licenses.add(license);
                }
            }
        }
        catch (Exception e)
        {
            PcLogger.error("PCStorageManager", "Failed to parse saved licenses: ", e);
        }

        return licenses;
    }
}
