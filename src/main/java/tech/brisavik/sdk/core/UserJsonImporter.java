/*
 * Turns a JSON string into a PCUser through parseSession, returning null instead of throwing when
 * any Exception occurs. Scalar fields are copied first, then the optional auth methods, code
 * intervals, a flag-gated credentials salt and is_delayed. Type 1 keys are rejected. The key
 * material then sets the status: key_content activates the user, while encrypted_key or
 * encrypted_key_content leave it not activated, with the decoded bytes split into two halves.
 */
package tech.brisavik.sdk.core;

import android.os.Build;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads PCUser from JSON. It handles only V3 JSONs format.
 */
class UserJsonImporter implements SessionParser {

    @Override
    public PCUser parseSession(String data) {
        // Returns before any logging or JSON parsing.
        if (null == data || data.isEmpty()) {
            return null;
        }
        try {
            final String TAG = "PCUserImportFromJSONv3";

            PcLogger.debug(TAG, "Importing user from json");
            JSONObject json = new JSONObject(data);

            // keyFlags is kept in a local because it also decides below whether the credentials
            // salt is read.
            int keyVersion = Utilities.getInt(json,"pc_key_version");
            int keyFlags = Utilities.getInt(json,"key_flags");

            PCUser user = new PCUser();
            user.publicId = Utilities.getStringOrNull(json, "system_id");
            user.label = Utilities.getStringOrNull(json, "system_name");
            user.phoneNumber = Utilities.getStringOrNull(json, "user_name");
            user.userId = Utilities.getStringOrNull(json, "user_id");
            // Several targets differ from their source keys: pc_external_url goes to deviceId,
            // pc_api_version to attempts, and expiration_timestamp to createdDate.
            user.deviceId = Utilities.getStringOrNull(json, "pc_external_url");
            user.version = keyVersion;
            user.counter = Utilities.getInt(json, "key_index");
            user.attempts = Utilities.getInt(json, "pc_api_version");
            user.flags = keyFlags;
            user.createdDate = SyncTimeUtils.parseDate(Utilities.getStringOrNull(json, "expiration_timestamp"));

            if (json.has("ext_auth_available_methods") && !json.isNull("ext_auth_available_methods")) {
                JSONArray authMethodsArray = json.getJSONArray("ext_auth_available_methods");
                // The array keeps the JSON length, so an entry for which fromValue yields null
                // leaves a null slot rather than shrinking the array; three strings with one such
                // entry give length 3 holding one null.
                PCUser.AuthMethod[] authMethods = new PCUser.AuthMethod[authMethodsArray.length()];

                for (int i = 0; i < authMethodsArray.length(); i++) {
                    PCUser.AuthMethod authMethod = PCUser.AuthMethod.fromValue(authMethodsArray.getString(i));
                    if (authMethod != null) {
                        authMethods[i] = authMethod;
                    }
                }
                user.authMethods = authMethods;
            }

            if (json.has("system_settings") && !json.isNull("system_settings")) {
                JSONObject settingsJsonObject = json.getJSONObject("system_settings");
                // Each interval is stored only when its key exists. A value getInt cannot convert
                // throws, and the outer catch turns that into a null result.
                if (settingsJsonObject.has("auth_code_time_sampling_interval")) {
                    user.codeTimeouts.put(PCUser.CodeType.PC_CODE_TYPE_AUTH, settingsJsonObject.getInt("auth_code_time_sampling_interval"));
                }
                if (settingsJsonObject.has("confirm_code_time_sampling_interval")) {
                    user.codeTimeouts.put(PCUser.CodeType.PC_CODE_TYPE_SIGN, settingsJsonObject.getInt("confirm_code_time_sampling_interval"));
                }
            }

            //check if salt credentials is present

            if (UserFlags.hasFlag10000(keyFlags)) {
                // Read only when hasFlag10000 accepts the key flags. If getString throws, the
                // whole import returns null instead of going on without a salt.
                if (json.has("credentials_salt") && !json.isNull("credentials_salt")) {
                    try {
                        user.deviceName = json.getString("credentials_salt");
                    } catch (Exception e) {
                        PcLogger.error(TAG, "Failed to parse credentials salt", e);
                        return null;
                    }
                }
            }

            if (json.has("is_delayed") && !json.isNull("is_delayed")) {
                // An absent or null is_delayed leaves locked untouched.
                user.locked = json.getBoolean("is_delayed");
            }
            // A new random UUID on every call, so parsing the same JSON twice yields users with
            // different seeds.
            user.handleSeed = UUID.randomUUID().toString();

            if (json.has("type")) {
                user.type = Utilities.getInt(json,"type");
            } else {
                user.type = 0;
            }

            // Type 1 is rejected on every device. Below API level N (24) this message is logged,
            // and otherwise the next check logs its own; both return null.
            if (user.type == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                PcLogger.errorMessage(TAG, "Cannot use keys with GOST algorithms on old devices");
                return null;
            }

            if (user.type == 1) {
                PcLogger.errorMessage(TAG, "This version of PCSDK does not support GOST algorithms");
                return null;
            }

            // Branches are checked in this order, so key_content wins when several key fields are
            // present.
            if (json.has("key_content")) {
                //key in plaintext
                user.status = PCUser.Status2.ACTIVATED;
                //trailing whitespace would break base64 decoding
                byte[] keys = CodecUtils.base64Decode(Utilities.getStringOrNull(json, "key_content").trim());
                user.importRawKeys(keys);
            } else if(json.has("encrypted_key")) {
                // getJSONObject throws if the value is not an object, which ends the import with
                // null.
                JSONObject encrypted_key = json.getJSONObject("encrypted_key");
                user.status = PCUser.Status2.NOT_ACTIVATED;
                byte[] keys = CodecUtils.base64Decode(Utilities.getStringOrNull(encrypted_key, "data"));
                // Decoded data is split at length/2: the first half becomes the encrypted auth key
                // and the second half the auth key. For example, 64 bytes give 0..31 and 32..63,
                // while 65 bytes put the extra byte in the second half.
                byte[] kEncr = KeyCache.copyRange(keys, 0, keys.length / 2);
                user.setEncryptedKAuth (kEncr);
                user.setKAuth(KeyCache.copyRange(keys, keys.length / 2, keys.length));
                // iv and hmac are decoded into saltIv and ivKey only in this branch;
                // encrypted_key_content sets neither.
                user.saltIv = CodecUtils.base64Decode(Utilities.getStringOrNull(encrypted_key, "iv"));
                user.ivKey = CodecUtils.base64Decode(Utilities.getStringOrNull(encrypted_key, "hmac"));
            } else if(json.has("encrypted_key_content")) {
                user.status = PCUser.Status2.NOT_ACTIVATED;
                // Same halving as encrypted_key, but taken from a top-level string and with no iv
                // or hmac.
                byte[] keys = CodecUtils.base64Decode(Utilities.getStringOrNull(json, "encrypted_key_content"));
                byte[] kEncr = KeyCache.copyRange(keys, 0, keys.length / 2);
                user.setEncryptedKAuth(kEncr);
                user.setKAuth(KeyCache.copyRange(keys, keys.length / 2, keys.length));
            } else {
                PcLogger.errorMessage(TAG, "Neither 'key_content', nor 'encrypted_key_content', nor 'encrypted_key'");
                return null;
            }

            return user;

        } catch (Exception e) {
            PcLogger.error("PCUserImportFromJSONv3", "Failed to import PCUser", e);
            return null;
        }
    }
}
