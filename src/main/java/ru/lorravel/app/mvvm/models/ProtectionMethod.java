/*
 * Describes how a key is protected: a key name, a protection Type, and either a salt or an
 * encrypted password with its IV, depending on the constructor. exportToJson and importFromJSON
 * carry these fields through a JSONObject. They store byte arrays as lowercase hex through
 * byteToHex and hexStr2Bytes, and the type as its enum ordinal. Both methods log and return null
 * when conversion fails. The Logger methods all forward to LoggerDefaults.
 */
package ru.lorravel.app.mvvm.models;

import android.util.Log;

import logging.LoggerDefaults;

import java.io.Serializable;

import org.json.JSONObject;

import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

/**
* Model class
*/
public class ProtectionMethod implements Serializable, Logger {
	private static final String TAG = "PCAPP-ProtectionMethod";
	/**
	 * A fixed value, so instances written with Java serialization can still be read after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 6789036479757621L;

	//*********************************************************************
	// Nested enumerations
	//*********************************************************************

	public enum Type {
		/**
		 * Saved JSON holds these by ordinal, so inserting or reordering constants changes what
		 * stored type numbers mean.
		 */
		DefaultPassword,
		Password,
		Fingerprint,
		PasswordOrFingerprint,
		SmartCard
	}

	//*********************************************************************
	// Constructor
	//*********************************************************************

	/**
	 * @param name the keystone name.
	 * @param type the type of the authorization
	 * @param salt salt
	 */
	public ProtectionMethod(String name, Type type, byte[] salt) {
		mKeyName = name;
		mType = type;
		mSalt = salt;
		// Salt-based protection has no IV or encrypted password; the other two constructors do the
		// reverse and leave the salt null.
		mIV = null;
		mEncryptedPassword = null;
	}

	/**
	 * @param name                the keystone name.
	 * @param type              the type of the authorization
	 * @param encryptedPassword the encrypted password
	 * @param iv                the code for decrypting the password
	 */
	public ProtectionMethod(String name, Type type, String encryptedPassword, byte[] iv) {
		mKeyName = name;
		mType = type;
		mEncryptedPassword = encryptedPassword;
		mIV = iv;
		mSalt = null;
	}

	public ProtectionMethod(String name, String encryptedPassword, byte[] iv) {
		mKeyName = name;
		// Unlike the four-argument constructor, this one fixes the type instead of taking it as a
		// parameter.
		mType = Type.PasswordOrFingerprint;
		mEncryptedPassword = encryptedPassword;
		mIV = iv;
		mSalt = null;
	}

	private ProtectionMethod() {
		// Used only by importFromJSON, which replaces this default type with the stored one.
		mType = Type.DefaultPassword;
	}

	//*********************************************************************
	// Static methods
	//*********************************************************************

	protected static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Null input gives null, so exportToJson can pass absent arrays straight through. Each byte is
	 * masked with 0xFF to drop sign extension, then split into high and low nibbles. For example,
	 * the bytes 0x0A and 0xFF become "0aff", two lowercase characters per byte.
	 */
	public static String byteToHex(byte[] bytes) {
		if (bytes == null)
			return null;

		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte[] hexStr2Bytes(String hexString) {
		// A non-hex character or an empty string fails the match and yields null. Each character
		// pair forms one byte, high nibble first, in either case, so "0aFF" gives 0x0A and 0xFF.
		if (!hexString.matches("[0-9a-fA-F]+")) return null;
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * When the salt, encryptedPassword or iv key is absent, that field becomes null, which matches
	 * exportToJson omitting null values. Any failure, such as a missing keyName or type, or a type
	 * number outside Type.values(), gives a null result.
	 */
	public static ProtectionMethod importFromJSON(JSONObject json) {
		try {
			ProtectionMethod result = new ProtectionMethod();
			result.mKeyName = json.getString("keyName");
			result.mSalt = json.has("salt") ? hexStr2Bytes(json.getString("salt")) : null;
			// The stored integer indexes Type.values(), just as exportToJson wrote it with
			// ordinal().
			result.mType = Type.values()[json.getInt("type")];
			result.mEncryptedPassword =
					json.has("encryptedPassword") ? json.getString("encryptedPassword") : null;
			result.mIV = json.has("iv") ? hexStr2Bytes(json.getString("iv")) : null;
			return result;
		}
		catch (Exception ex) {
			// A static method has no instance for the Logger methods, so android.util.Log is
			// called directly with TAG.
			Log.e(TAG, "Cannot import data from JSON", ex);
			return null;
		}
	}

	//*********************************************************************
	// Fields
	//*********************************************************************

	private String mKeyName;
	private String mEncryptedPassword;
	private Type mType;
	private byte[] mSalt;
	private byte[] mIV;

	//*********************************************************************
	// Properties
	//*********************************************************************

	public String getEncryptedPassword() {
		return mEncryptedPassword;
	}

	public byte[] getIV() {
		return mIV;
	}

	public String getKeyName() {
		return mKeyName;
	}

	public byte[] getSalt() {
		return mSalt;
	}

	public Type getType() {
		// Falls back to DefaultPassword when no type is set, so callers never get null.
		return (mType == null) ? Type.DefaultPassword : mType;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		mEncryptedPassword = encryptedPassword;
	}

	public void setKeyName(String keyName) {
		this.mKeyName = keyName;
	}

	public void setType(Type type) {
		mType = type;
	}

	//*********************************************************************
	// Public methods
	//*********************************************************************

	public JSONObject exportToJson() {
		try {
			JSONObject result = new JSONObject();
			// Without a key name nothing is exported; the method logs and returns null.
			if (mKeyName == null) {
				e("User name is not set, protection method will not be saved");
				return null;
			}
			result.put("keyName", mKeyName);
			// org.json's put removes the key when the value is null, so a null salt, password or
			// IV is simply absent and reads back as null.
			result.put("salt", byteToHex(mSalt));
			// Stored as the ordinal, which importFromJSON maps back through Type.values().
			result.put("type", mType.ordinal());
			result.put("encryptedPassword", mEncryptedPassword);
			result.put("iv", byteToHex(mIV));
			return result;
		}
		catch (Exception ex) {
			e("Cannot export data to JSON", ex);
			return null;
		}
	}

	//*********************************************************************
	// Overrides
	//*********************************************************************

	@Override
	public String toString() {
		// Only the key name and type are printed; the salt, IV and encrypted password are left
		// out.
		return "ProtectionMethod{" +
				"mKeyName='" + mKeyName + '\'' +
				", mType=" + mType +
				'}';
	}

	//*********************************************************************
	// Logger implementation
	//*********************************************************************

	@Override
	public void i(String msg) {
		// Like every Logger method below, this passes this object to LoggerDefaults as the source.
		LoggerDefaults.i(this, msg);
	}

	@Override
	public void v(String msg) {
		LoggerDefaults.v(this, msg);
	}

	@Override
	public void e(String msg, Throwable thr) {
		LoggerDefaults.e(this, msg, thr);
	}

	@Override
	public void mf(String msg) {
		LoggerDefaults.mf(this, msg);
	}

	@Override
	public void ms(String msg) {
		LoggerDefaults.ms(this, msg);
	}

	@Override
	public void d(String msg) {
		LoggerDefaults.d(this, msg);
	}

	@Override
	public void e(String msg) {
		LoggerDefaults.e(this, msg);
	}

	@Override
	public void w(String msg) {
		LoggerDefaults.w(this, msg);
	}

	@Override
	public void w(String msg, Throwable thr) {
		LoggerDefaults.w(this, msg, thr);
	}

	@Override
	public void e(SdkError sdkError) {
		LoggerDefaults.e(this, sdkError);
	}

	@Override
	public String tag() {
		return LoggerDefaults.tag(this);
	}
}
