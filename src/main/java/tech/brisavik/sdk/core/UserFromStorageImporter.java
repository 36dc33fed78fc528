/*
 * Rebuilds a PCUser from the JSON string that StorageManager saved, copying each UserKeyField into
 * a user field. Records with a version below 6 keep their keys as hex strings, and later records
 * keep them as nested objects of base64 data, iv and hmac. If an alias is present but its public
 * key is missing, the key is read back from the KeyStore through the user's crypto helper. Null or
 * empty input returns null, and so does any exception thrown during parsing, so callers never get
 * a partly filled user.
 */
package tech.brisavik.sdk.core;

import org.json.JSONArray;
import org.json.JSONObject;

class UserFromStorageImporter implements SessionParser {

  @Override
  public PCUser parseSession(String sessionJsonStr) {
    // Never assigned, so the path after the catch always returns null.
    PCUser pcUser = null;

    PcLogger.verbose("PCUserImportFromStorage", "Importing user from storage");

    try {
      if (sessionJsonStr == null || sessionJsonStr.isEmpty())
        return null;

      JSONObject json = new JSONObject(sessionJsonStr);
      PCUser user = new PCUser();

      // A result of -1 means the record has no flags field, which selects the legacy flag handling
      // further down.
      int keysFlag = Utilities.optIntOrMinusOne(json, StorageManager.UserKeyField.KEY_KEYS_FLAG.getValue());

      int version = Utilities.getInt(json, StorageManager.UserKeyField.KEY_VERSION.getValue());
      // The type defaults to 0 when the field is missing or JSON null. A value that is not numeric
      // makes getInt throw and fails the whole import.
      if (json.has(StorageManager.UserKeyField.TYPE.getValue()) && !json.isNull(StorageManager.UserKeyField.TYPE.getValue())) {
        user.type = json.getInt(StorageManager.UserKeyField.TYPE.getValue());
      } else {
        user.type = 0;
      }

      // Every imported user is marked activated, whatever the stored record says.
      user.status = PCUser.Status2.ACTIVATED;
      user.keyState = PCUser.ActivationState.ACTIVATED;
      user.email = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_ID.getValue());
      user.createdDate = DateParser.parseDate(Utilities.getStringOrNull(json, StorageManager.UserKeyField.DATE.getValue()));
      user.version = version;
      user.counter = Utilities.getInt(json, StorageManager.UserKeyField.KEY_INDEX.getValue());
      user.userId = Utilities.getStringOrNull(json, StorageManager.UserKeyField.USER_ID.getValue());
      user.name = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_NAME.getValue());
      user.title = Utilities.getStringOrNull(json, StorageManager.UserKeyField.SUGGESTED_USER_NAME.getValue());
      user.publicId = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_ID_SYSTEM.getValue());
      user.label = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_NAME_SYSTEM.getValue());

      // Only the stored value 1 sets this; any other value gives false.
      boolean pinEnabled = Utilities.getInt(json, StorageManager.UserKeyField.KEY_FINGERPRINT_SET.getValue()) == 1;
      user.pinEnabled = pinEnabled;

      // Without a stored flags int, only bit 0 of the existing user.flags is set or cleared from
      // the legacy fingerprint field. With one, the stored int replaces every flag.
      if (keysFlag == -1) {
        boolean fingerprintEnabled =
                Utilities.getInt(json, StorageManager.UserKeyField.KEY_FINGERPRINT.getValue()) == 1;
        user.flags = UserFlags.withMask1(user.flags, fingerprintEnabled);
      } else {
        user.flags = keysFlag;
      }

      user.deviceId = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_URL_IS.getValue());
      user.encryptingAlgorithm = Utilities.getStringOrNull(json, StorageManager.UserKeyField.ENCRYPTING_ALGORITHM.getValue());
      user.secondaryName = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_DEVICETOKEN.getValue());

      String pushType = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_PUSH_SERVICE_TYPE.getValue());
      // A missing push type leaves protectionLayer null, and an unknown name is logged and also
      // gives null instead of failing the import.
      if (pushType == null) {
        user.protectionLayer = null;
      } else {
        try {
          user.protectionLayer = DeviceType.valueOf(pushType);
        } catch (IllegalArgumentException e) {
          user.protectionLayer = null;
          PcLogger.error("PCUserImportFromStorage", "Unknown push type: " + pushType, e);
        }
      }

      user.handleSeed = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_UUID.getValue());
      user.backupKey = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_EXTERNAL_ALIAS.getValue());
      // A public key that is missing here may be filled in from the KeyStore further down.
      user.publicKey = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.PUBLIC_KEY.getValue()));
      user.autoPublicKey = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.PUBLIC_AUTOSIGN_KEY.getValue()));
      user.signatureAlias = Utilities.getStringOrNull(json, StorageManager.UserKeyField.ECDSA_KEY_PAIR_ALIAS.getValue());
      user.autoSignAlias = Utilities.getStringOrNull(json, StorageManager.UserKeyField.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getValue());

      user.kHmacChecksum = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_CHECKSUM_KEY_VALUE.getValue());
      user.ecdsaChecksum = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_CHECKSUM_PRIVATE_KEY.getValue());
      user.autoSignKeyBlob = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getValue());

      if (json.has(StorageManager.UserKeyField.EXT_AUTH_AVAILABLE_METHODS.getValue()) && !json.isNull(StorageManager.UserKeyField.EXT_AUTH_AVAILABLE_METHODS.getValue())) {
        JSONArray jsonArray = json.getJSONArray(StorageManager.UserKeyField.EXT_AUTH_AVAILABLE_METHODS.getValue());
        // The array keeps the JSON length, and entries that fromValue maps to null stay null. So
        // ["x", "y"] with an unknown "y" gives a two-slot array whose second slot is null.
        PCUser.AuthMethod[] res = new PCUser.AuthMethod[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
          PCUser.AuthMethod authMethod = PCUser.AuthMethod.fromValue(jsonArray.getString(i));
          if (authMethod != null) {
            res[i] = authMethod;
          }
        }

        user.authMethods = res;
      }

      // The record version decides how the private key material is laid out.
      if (version < 6) {
        user.kHmac = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_HMAC.getValue()));
        user.kAuthEncrypted = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.PRIVATE_KEY.getValue()));
        user.autoSignPrivate = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue()));

      } else {
        // For version 6 and above the KEY_HMAC object is required; getJSONObject throws if it is
        // absent, which makes the import return null. The other two key objects are optional.
        JSONObject subJson = json.getJSONObject(StorageManager.UserKeyField.KEY_HMAC.getValue());
        user.signatureKeys.data = CodecUtils.base64Decode(subJson.getString("data"));
        user.signatureKeys.iv = CodecUtils.base64Decode(subJson.getString("iv"));
        user.signatureKeys.hmac = CodecUtils.base64Decode(subJson.getString("hmac"));

        if (json.has(StorageManager.UserKeyField.PRIVATE_KEY.getValue()) && !json.isNull(StorageManager.UserKeyField.PRIVATE_KEY.getValue())) {
          subJson = json.getJSONObject(StorageManager.UserKeyField.PRIVATE_KEY.getValue());
          user.ecdsaKeys.data = CodecUtils.base64Decode(subJson.getString("data"));
          user.ecdsaKeys.iv = CodecUtils.base64Decode(subJson.getString("iv"));
          user.ecdsaKeys.hmac = CodecUtils.base64Decode(subJson.getString("hmac"));
        }

        if (json.has(StorageManager.UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue()) && !json.isNull(StorageManager.UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue())) {
          subJson = json.getJSONObject(StorageManager.UserKeyField.PRIVATE_AUTOSIGN_KEY.getValue());
          user.autoSignKeys.data = CodecUtils.base64Decode(subJson.getString("data"));
          user.autoSignKeys.iv = CodecUtils.base64Decode(subJson.getString("iv"));
          user.autoSignKeys.hmac = CodecUtils.base64Decode(subJson.getString("hmac"));
        }
      }

      user.kAuth = CodecUtils.fromHex(Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_AUTH.getValue()));
      user.kAuthChanged = Utilities.getBoolean(json, StorageManager.UserKeyField.WAS_AUTH_ENCRYPTED.getValue());

      int authCodeExpTimeout = Utilities.getInt(json, StorageManager.UserKeyField.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getValue());
      // A timeout is stored only when it is positive, so 0 or a negative value leaves that code
      // type out of the map.
      if (authCodeExpTimeout > 0)
        user.codeTimeouts.put(PCUser.CodeType.PC_CODE_TYPE_AUTH, authCodeExpTimeout);

      int confirmCodeExpTimeout = Utilities.getInt(json, StorageManager.UserKeyField.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getValue());
      if (confirmCodeExpTimeout > 0)
        user.codeTimeouts.put(PCUser.CodeType.PC_CODE_TYPE_SIGN, confirmCodeExpTimeout);

      // attempts gets the stored API_VERSION value only after the SDK is initialized; before that
      // it is set to 0.
      if (PayControlSdk.getInstance().initialized) {
        int rememberedVersion = Utilities.getInt(json, StorageManager.UserKeyField.API_VERSION.getValue());

        PcLogger.info("PCUserImportFromStorage", "API version is fixed, last remembered API version = " + rememberedVersion);
        user.attempts = rememberedVersion;
      } else {
        user.attempts = 0;
      }

      // Runs only when the record has a signature alias but no hex public key. An exception from
      // getPublicKey, or a null result, aborts the whole import.
      if (user.publicKey == null && user.signatureAlias != null) {
        CryptoHelper helper = user.selectCryptoHelper();
        user.publicKey = helper.getPublicKey(user.signatureAlias).data;

        PcLogger.info("PCUserImportFromStorage", "Public key is extracted from KeyStore");
      }

      // Recovers the auto-sign public key the same way, keyed by the auto-sign alias.
      if (user.autoPublicKey == null && user.autoSignAlias != null) {
        CryptoHelper helper = user.selectCryptoHelper();
        user.autoPublicKey = helper.getPublicKey(user.autoSignAlias).data;

        PcLogger.info("PCUserImportFromStorage", "AutoSign public key is extracted from KeyStore");
      }

      user.deviceName = Utilities.getStringOrNull(json, StorageManager.UserKeyField.KEY_CREDENTIALS_SALT.getValue());
      user.locked = Utilities.getBoolean(json, StorageManager.UserKeyField.IS_DELAYED.getValue());
      user.keyPairReady = Utilities.getBoolean(json, StorageManager.UserKeyField.CAN_SIGN_HASH.getValue());

      // Reached only when every step above has succeeded.
      return user;
    } catch (Exception e) {
      PcLogger.error("PCUserImportFromStorage", "Caught exception while importing PCUser from storage", e);
    }

    return pcUser;
  }
}
