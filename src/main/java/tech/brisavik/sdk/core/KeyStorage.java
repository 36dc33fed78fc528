/*
 * Persists PCUser records as one JSON array string under the key "PCSDKKeysListV5", in the same
 * shared preferences file that StorageManager opens. Every operation reads the whole array and
 * finds a record by its "_id" field, which holds the user's email field used as a storage id.
 * Changes write the whole array back with apply(). insertUser assigns new ids, toJson turns a user
 * into a record, and UserFromStorageImporter turns a record back into a user. Failures are logged
 * and returned as -1, 6, false, null or a partial list instead of being thrown; the
 * RuntimeException from toJson is caught by insertUser and updateUser.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.StorageManager.UserKeyField;

class KeyStorage
{
    /**
     * Opened once from the constructor's context. Each method reads the current array from it, so
     * no copy of the records is kept in memory between calls.
     */
    private final SharedPreferences prefs;

    /**
     * Creates a key storage backed by shared preferences.
     *
     * @param context An application context.
     */
    KeyStorage(Context context)
    {
        this.prefs = context.getSharedPreferences(StorageManager.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Sets the public user id as the name and fixes the algorithm label before insertion, so both
     * end up in the stored record. Returns 0 on success and 6 when insertUser reports -1.
     */
    public int saveUser(PCUser user, String publicUserID)
    {
        user.name = publicUserID;
        user.encryptingAlgorithm = "AES_ECB_SHA256";

        PcLogger.info("PCSharedPCStorage", "KEY_NAME and encrypting algorithm have been prepared");

        long newRowID = insertUser(user);

        PcLogger.info("PCSharedPCStorage", "Database have been updated");

        if (newRowID != -1)
        {
            // insertUser has already set this same value; a row id of 4, for example, becomes the
            // storage id "4".
            user.email = newRowID + "";
            return 0;
        }

        return 6;
    }

    /**
     * A missing key reads as "[]" and yields an empty list. Records the importer returns as null
     * are skipped. An exception on any record ends the loop, so the list then holds only the users
     * parsed before it.
     */
    public List<PCUser> loadUsers()
    {
        List<PCUser> users = new ArrayList<>();

        String cachedKeys = this.prefs.getString("PCSDKKeysListV5", "[]");

        PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + cachedKeys.length());

        try
        {
            JSONArray array = new JSONArray(cachedKeys);
            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject jsonUser = array.getJSONObject(i);
                String jsonSession = jsonUser.toString();

                PcLogger.verbose("PCSharedPCStorage", "User will be imported from json at index " + i);
                UserFromStorageImporter importer = new UserFromStorageImporter();

                PCUser user = importer.parseSession(jsonSession);
                PcLogger.verbose("PCSharedPCStorage", "Imported user: " + user);

                if (user != null)
                {
                    users.add(user);
                }
            }
        }
        catch (Exception e)
        {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to extract all users from storage", e);
        }

        return users;
    }

    /**
     * Any exception is logged and rethrown as a RuntimeException, so a partly filled object is
     * never returned. On Android, putting a null value removes the key, so null fields are left
     * out of the record.
     */
    JSONObject toJson(PCUser user)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(UserKeyField.KEY_ID.getValue(), user.getEmail());
            json.put(UserKeyField.KEY_NAME.getValue(), user.getName());
            json.put(UserKeyField.SUGGESTED_USER_NAME.getValue(), user.getPhoneNumber());
            json.put(UserKeyField.USER_ID.getValue(), user.getUserId());
            json.put(UserKeyField.KEY_ID_SYSTEM.getValue(), user.getPublicId());
            json.put(UserKeyField.KEY_NAME_SYSTEM.getValue(), user.getLabel());
            json.put(UserKeyField.KEY_KEYS_FLAG.getValue(), user.flags);
            // The boolean is stored as the number 1 or 0.
            json.put(UserKeyField.KEY_FINGERPRINT_SET.getValue(), user.pinEnabled ? 1 : 0);
            json.put(UserKeyField.KEY_URL_IS.getValue(), user.getDeviceId());
            // The creation date is stored as a decimal string of milliseconds since the epoch, not
            // as a JSON number.
            json.put(UserKeyField.DATE.getValue(), String.valueOf(user.getCreatedDate().getTime()));
            json.put(UserKeyField.ENCRYPTING_ALGORITHM.getValue(), user.encryptingAlgorithm);
            json.put(UserKeyField.KEY_DEVICETOKEN.getValue(), user.secondaryName);

            if (user.protectionLayer != null)
            {
                json.put(UserKeyField.KEY_PUSH_SERVICE_TYPE.getValue(), user.protectionLayer.name());
            }

            json.put(UserKeyField.KEY_UUID.getValue(), user.handleSeed);
            json.put(UserKeyField.KEY_AUTH.getValue(), CodecUtils.toHex(user.kAuth));

            json.put(UserKeyField.KEY_CHECKSUM_KEY_VALUE.getValue(), user.kHmacChecksum);

            json.put(UserKeyField.KEY_CHECKSUM_PRIVATE_KEY.getValue(), user.ecdsaChecksum);
            json.put(UserKeyField.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getValue(), user.autoSignKeyBlob);

            json.put(UserKeyField.ECDSA_KEY_PAIR_ALIAS.getValue(), user.signatureAlias);
            json.put(UserKeyField.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getValue(), user.autoSignAlias);

            // Below version 6 the three key fields hold the raw key bytes as hex strings. From
            // version 6 the same keys hold nested JSON from the key objects, so the type of these
            // fields depends on the stored key_version.
            if (user.version < 6)
            {
                json.put(UserKeyField.KEY_HMAC.getValue(), CodecUtils.toHex(user.kHmac));
                json.put(UserKeyField.PRIVATE_KEY.getValue(), CodecUtils.toHex(user.kAuthEncrypted));
                json.put(UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue(), CodecUtils.toHex(user.autoSignPrivate));
            }
            else
            {
                json.put(UserKeyField.KEY_HMAC.getValue(), user.signatureKeys.toJson());
                json.put(UserKeyField.PRIVATE_KEY.getValue(), user.ecdsaKeys.toJson());
                json.put(UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue(), user.autoSignKeys.toJson());
            }

            json.put(UserKeyField.PUBLIC_KEY.getValue(), CodecUtils.toHex(user.publicKey));
            json.put(UserKeyField.PUBLIC_AUTOSIGN_KEY.getValue(), CodecUtils.toHex(user.autoPublicKey));

            // The generated UUID is written back into the user object, so serialising has a side
            // effect and later calls with the same object reuse that alias.
            if (user.backupKey == null)
            {
                user.backupKey = UUID.randomUUID().toString();
            }

            json.put(UserKeyField.KEY_EXTERNAL_ALIAS.getValue(), user.backupKey);

            json.put(UserKeyField.KEY_VERSION.getValue(), user.version);
            json.put(UserKeyField.KEY_INDEX.getValue(), user.counter);
            json.put(UserKeyField.API_VERSION.getValue(), user.attempts);
            json.put(UserKeyField.WAS_AUTH_ENCRYPTED.getValue(), user.kAuthChanged);
            json.put(UserKeyField.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getValue(), user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH));
            json.put(UserKeyField.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getValue(), user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_SIGN));

            // The methods array is written only when it is non-empty, so a record with no methods
            // has no such key at all.
            if (user.getAuthMethods() != null && user.getAuthMethods().length != 0)
            {
                JSONArray jsonMethods = new JSONArray();
                PCUser.AuthMethod[] methods = user.getAuthMethods();
                for (PCUser.AuthMethod method : methods)
                {
                    jsonMethods.put(method.getValue());
                }

                json.put(UserKeyField.EXT_AUTH_AVAILABLE_METHODS.getValue(), jsonMethods);
            }
            // The salt key is left out when deviceName is null, unlike most fields, which are put
            // unconditionally.
            if (user.deviceName != null)
            {
                json.put(UserKeyField.KEY_CREDENTIALS_SALT.getValue(), user.deviceName);
            }
            json.put(UserKeyField.IS_DELAYED.getValue(), user.locked);
            json.put(UserKeyField.TYPE.getValue(), user.type);
            json.put(UserKeyField.CAN_SIGN_HASH.getValue(), user.keyPairReady);
        }
        catch (Exception exception)
        {
            PcLogger.error("PCSharedPCStorage", "Caught exception while constructing JSON for PCUser", exception);
            throw new RuntimeException(exception);
        }

        return json;
    }

    /**
     * Removes only the first record whose "_id" equals the given id and returns true. Returns
     * false when no record matches or reading fails. A record without "_id" makes getString throw,
     * which ends the search with false.
     */
    public boolean deleteUser(String email)
    {
        boolean result = false;

        try
        {
            JSONArray users = new JSONArray(this.prefs.getString("PCSDKKeysListV5", "[]"));

            int idx = -1;
            for (int i = 0; i < users.length(); ++i)
            {
                if (users.getJSONObject(i).getString(UserKeyField.KEY_ID.getValue()).equals(email))
                {
                    idx = i;

                    break;
                }
            }

            if (idx >= 0)
            {
                users.remove(idx);
                this.prefs.edit().putString("PCSDKKeysListV5", users.toString()).apply();

                result = true;
            }
            else
            {
                PcLogger.warning("PCSharedPCStorage", "User with storage id " + email + " was not found");
            }
        }
        catch (Exception e)
        {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to delete user from storage", e);
        }

        return result;
    }

    /**
     * Returns the new storage id, or -1 when kAuth is missing or anything throws. The id is one
     * more than the largest value that Utilities.parseIntFromString reads from the existing ids.
     * For example, stored ids "1" and "3" give 4, and an empty list gives 1. After the record "3"
     * is deleted, the next insert gets 3 again.
     */
    protected long insertUser(PCUser user)
    {
        long result = -1;

        if (user.getKAuth() == null)
        {
            PcLogger.errorMessage("PCSharedPCStorage", "HMAC was not encrypted, cannot save key");
        }
        else
        {
            try
            {
                int maxSuffix = 0;

                String cachedKeys = this.prefs.getString("PCSDKKeysListV5", "[]");

                PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + cachedKeys.length());
                JSONArray array = new JSONArray(cachedKeys);

                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject json = array.getJSONObject(i);
                    // Get the storage id
                    String userID = json.getString(UserKeyField.KEY_ID.getValue());

                    int curSuffix = Utilities.parseIntFromString(userID);
                    if (curSuffix > maxSuffix)
                    {
                        maxSuffix = curSuffix;
                    }
                }

                result = maxSuffix + 1;

                // The id has to be set before toJson so that the new record carries it in "_id".
                user.email = "" + result;

                JSONObject json = toJson(user);
                array.put(json);

                this.prefs.edit().putString("PCSDKKeysListV5", array.toString()).apply();
            }
            catch (Exception e)
            {
                PcLogger.error("PCSharedPCStorage", "Caught exception while trying to insert user ro storage", e);
                // Callers see -1, while user.email keeps any id assigned above.
                result = -1;
            }
        }

        return result;
    }

    /**
     * Returns the first record whose "_id" equals id, parsed by the importer. Returns null when
     * nothing matches or reading fails.
     */
    public PCUser findUser(String id)
    {
        try
        {
            String cachedKeys = this.prefs.getString("PCSDKKeysListV5", "[]");
            JSONArray array = new JSONArray(cachedKeys);

            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject jsonUser = array.getJSONObject(i);
                // Get the storage id
                String userID = jsonUser.getString(UserKeyField.KEY_ID.getValue());
                if (userID.equals(id))
                {
                    UserFromStorageImporter importer = new UserFromStorageImporter();
                    return importer.parseSession(jsonUser.toString());
                }
            }

            PcLogger.errorMessage("PCSharedPCStorage", "Cannot find user with storage id " + id);
        }
        catch (Exception e)
        {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to read user from storage", e);
        }

        return null;
    }

    /**
     * Replaces the first record whose "_id" equals user.email in place, keeping its position in
     * the array. Returns 0 on success, and -1 when kAuth is missing, no record matches or anything
     * throws, including toJson.
     */
    public int updateUser(PCUser user)
    {
        PcLogger.debug("PCSharedPCStorage","trying to update user");
        // Same kAuth precondition as insertUser, so neither write path in this class stores a user
        // without it.
        if(user.getKAuth() == null)
        {
            return -1;
        }

        try
        {
            String cachedKeys = this.prefs.getString("PCSDKKeysListV5", "[]");

            PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + cachedKeys.length());
            JSONArray array = new JSONArray(cachedKeys);

            int index = -1;
            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject jsonUser = array.getJSONObject(i);
                String userID = jsonUser.getString(UserKeyField.KEY_ID.getValue());
                if (userID.equals(user.email))
                {
                    index = i;
                    break;
                }
            }

            if (index >= 0)
            {
                array.put(index, toJson(user));
                this.prefs.edit().putString("PCSDKKeysListV5", array.toString()).apply();

                return 0;
            }
            else
            {
                PcLogger.errorMessage("PCSharedPCStorage", "Cannot find user to be updated in storage");
                return -1;
            }
        }
        catch (Exception e)
        {
            PcLogger.error("PCSharedPCStorage", "Caught exception while updating user", e);
            return -1;
        }
    }
}
