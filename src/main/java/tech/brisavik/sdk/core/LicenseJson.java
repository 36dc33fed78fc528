/*
 * Converts licenses to and from JSON, and fetches, decrypts and merges server licenses for a user.
 * fromEncryptedJson parses server entries and keeps only the ciphertext and IV. decryptLicense
 * later derives a key from the user's stored secret and fills in the plain content.
 * downloadLicenses links these steps through a certificate request, while toJson and fromJson
 * handle the plain form, which already has content.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.PCError;

class LicenseJson {
    /**
     * Writes the same four keys that fromJson requires, so an exported license reads back through
     * fromJson; any failure is logged and returns null.
     */
    static JSONObject toJson(License2 license) {
        try {
            JSONObject json = new JSONObject();
            json.put("valid_until", license.validUntil);
            json.put("name", license.name);
            json.put("version", license.version);
            json.put("content", license.content);
            return json;
        } catch (Exception ex) {
            PcLogger.error("PCLicenseManager", "Failed to export license: ", ex);
            return null;
        }
    }

    /**
     * Required keys are checked in order, and the first missing or null one ends parsing with
     * null; a license is returned only once every field is filled.
     */
    static License2 fromEncryptedJson(JSONObject json) {
        try {
            License2 license = new License2();
            if (!json.has("valid_until") || json.isNull("valid_until")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no valid_until");
                return null;
            }
            license.validUntil = json.getLong("valid_until");

            if (!json.has("name") || json.isNull("name")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no name");
                return null;
            }
            license.name = json.getString("name");

            if (!json.has("version") || json.isNull("version")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no version");
                return null;
            }
            license.version = json.getString("version");

            if (!json.has("encrypted_data") || json.isNull("encrypted_data")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no encrypted_data");
                return null;
            }

            // A non-object encrypted_data, a missing iv or malformed Base64 throws, and the catch
            // below turns that into null as well.
            JSONObject d = json.getJSONObject("encrypted_data");
            if (!d.has("value") || d.isNull("value")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no encrypted_data -> value");
                return null;
            }
            byte[] data = CodecUtils.base64Decode(d.getString("value"));
            if (data == null) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": bad base64 for value");
                return null;
            }
            // The ciphertext is stored in signature and the IV in checksum; decryptLicense reads
            // them back from these fields.
            license.signature = data;

            byte[] iv = CodecUtils.base64Decode(d.getString("iv"));
            if (iv == null) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": bad base64 for IV");
                return null;
            }
            license.checksum = iv;

            return license;
        } catch (Exception ex) {
            PcLogger.error("PCLicenseManager", "Failed to parse license from json " + json, ex);
            return null;
        }
    }

    static PCError decryptLicense(PCUser user, License2 license) {
        // The key is PBKDF2 over the hardware-decrypted kAuth, salted with the UTF-8 userId, at
        // 2000 iterations; the ciphertext in signature is then decrypted using checksum as the IV.
        CryptoHelper.KeyResult keyResult = user.selectCryptoHelper()
                .pbkdf2(
                        user.getHardwareLayer().decrypt(user.kAuth),
                        user.userId.getBytes(StandardCharsets.UTF_8),
                        2000
                );
        if (keyResult.error != null) {
            PcLogger.errorMessage("PCLicenseManager", "Failed to generate key: " + keyResult.error);
            return keyResult.error;
        }

        CryptoHelper.HmacResult decryptResult =
                user.selectCryptoHelper().decrypt(keyResult.key, license.signature, license.checksum);
        if (decryptResult.error != null) {
            PcLogger.errorMessage("PCLicenseManager", "Failed to decrypt license: " + decryptResult.error);
            return decryptResult.error;
        }

        // On success the license is changed in place and null is returned; on failure content is
        // left untouched and the error is returned.
        license.content = new String(decryptResult.data, StandardCharsets.UTF_8);
        return null;
    }

    static synchronized void downloadLicenses(final PCUser user, final ListCallback callback) {
        PcLogger.info("PCLicenseManager", "   --- downloadLicenses");
        ListCallback cb =
                new ListCallback() {

                    @Override
                    public void onResults(List<License2> licenses) {
                        PcLogger.info("PCLicenseManager", "Got " + licenses.size() + " licenses; trying to decrypt");
                        List<License2> licensesToAdd = new ArrayList<>();
                        // Licenses that fail to decrypt are dropped without an error; only
                        // decrypted ones are merged.
                        for (License2 l : licenses) {
                            PCError err = decryptLicense(user, l);
                            if (err == null) {
                                PcLogger.debug("PCLicenseManager", "Decrypted license: " + l);
                                licensesToAdd.add(l);
                            }
                        }

                        // Merging uses List.contains, so a downloaded license equal to a stored
                        // one is not added twice. The merged list goes to the callback and is not
                        // saved back to the store here.
                        List<License2> currentLicenses = PayControlSdk.getInstance().userStore.loadLicenses();
                        for (License2 l : licensesToAdd) {
                            if (!currentLicenses.contains(l)) currentLicenses.add(l);
                        }

                        boolean valid = false;
                        // validUntil is compared in whole seconds since the epoch. One license
                        // expiring in the future makes the whole list valid, and a validUntil
                        // equal to now counts as expired.
                        long now = System.currentTimeMillis() / 1000;
                        for (License2 l : currentLicenses) {
                            if (l.validUntil > now) {
                                valid = true;
                                break;
                            }
                        }
                        if (valid) {
                            callback.onResults(currentLicenses);
                        } else {
                            // If no merged license is still valid, the caller gets ApiError 14
                            // instead of the list, even when licenses were downloaded.
                            callback.error(new ApiError(14));
                        }
                    }

                    @Override
                    public void error(ApiError err) {
                        callback.error(err);
                    }

                    @Override
                    public void onTaskCancelled() {
                        // Cancellation and task creation are bound through CallbackUtils using
                        // this wrapper, not the caller's callback.
                        CallbackUtils.bindCallback(this);
                    }

                    @Override
                    public void onTaskCreated(PayTask task) {
                        CallbackUtils.bindTaskCallback(this, task);
                    }
                };
        PayControlSdk.getInstance().eventSender.requestCertificate(user, cb);
    }

    /**
     * Reads the plain stored form; unlike fromEncryptedJson, it requires content and leaves
     * signature and checksum unset.
     */
    static License2 fromJson(JSONObject json) {
        try {
            License2 license = new License2();

            if (!json.has("valid_until") || json.isNull("valid_until")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no valid_until");
                return null;
            }
            license.validUntil = json.getLong("valid_until");

            if (!json.has("name") || json.isNull("name")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no name");
                return null;
            }
            license.name = json.getString("name");

            if (!json.has("version") || json.isNull("version")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no version");
                return null;
            }
            license.version = json.getString("version");

            if (!json.has("content") || json.isNull("content")) {
                PcLogger.errorMessage("PCLicenseManager", "Failed to parse license from json" + json + ": no content");
                return null;
            }
            license.content = json.getString("content");

            return license;
        } catch (Exception ex) {
            PcLogger.error("PCLicenseManager", "Failed to parse license from json " + json, ex);
            return null;
        }
    }
}
