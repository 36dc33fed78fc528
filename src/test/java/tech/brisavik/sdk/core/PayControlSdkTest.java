/*
 * Exercises the signing SDK's on-device work without any server answer. It covers importing keys
 * from newline-separated QR text, JSON with a plain or encrypted key, and XML. It also covers
 * offline activation with a code, setting and submitting a password, classifying scanned strings,
 * deriving offline confirm and decline codes, and storing licences. Every key is built from the
 * shared KEYS hex, and encryptedKeyJson produces the encrypted form so activation can be tried
 * with a right and a wrong code. The activate, setPassword and unlock helpers turn callbacks into
 * a returned SdkError, null on success.
 */
package tech.brisavik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ru.lorravel.app.PayControlApplication;
import stubs.keystore.DeviceKeyStore;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;

/**
 * The signing SDK's local jobs, through PayControlSdk and PCUsersManager, on keys, codes and
 * transactions the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PayControlSdkTest {
    /**
     * 128 hex digits that CodecUtils.fromHex turns into the 64 raw key bytes every user here
     * shares, whether sent as hex in QR text, as Base64 in JSON or encrypted.
     */
    static final String KEYS = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF"
            + "FFEEDDCCBBAA99887766554433221100FFEEDDCCBBAA99887766554433221100";
    /**
     * Server URL put into imported keys; the licence test expects the request sent to it to end in
     * an ApiError.
     */
    static final String SERVER = "http://localhost:9/pc";

    @Before
    public void init() {
        DeviceKeyStore.install();
        // as the app starts the SDK: its callbacks then run on the thread that produced them
        PayControlApplication.getInstance().initialisePCSDK();
    }

    static PCUser qrUser(String userId) {
        return qrUser(userId, "31.12.2099");
    }

    static PCUser qrUser(String userId, String validUntil) {
        // The QR text is newline-separated: a 201 header, system id, user id, name, key hex,
        // expiry, a 0, an empty field and the server URL, which the first test reads back through
        // getDeviceId.
        return PCUsersManager.importUser("201\nsys-1\n" + userId + "\nname\n" + KEYS + "\n" + validUntil + "\n0\n\n" + SERVER);
    }

    /** A key as its server issues it: the 64 key bytes encrypted under PBKDF2(code, user id). */
    static String encryptedKeyJson(String userId, String code) throws Exception {
        // Derives a 256-bit AES key from the code, salted with the UTF-8 user id over 2000 PBKDF2
        // iterations, so the derived key depends on both the code and the user id.
        byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(code.toCharArray(), userId.getBytes(StandardCharsets.UTF_8), 2000, 256))
                .getEncoded();
        SecretKeySpec key = new SecretKeySpec(kek, "AES");
        byte[] iv = new byte[16];
        // The IV is sixteen bytes of 7 and is sent in the JSON, so each call for the same user and
        // code gives the same output.
        Arrays.fill(iv, (byte) 7);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 64 key bytes are a whole number of 16-byte blocks, so PKCS5 padding adds one full
        // block and the data field holds 80 bytes before Base64.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] raw = CodecUtils.fromHex(KEYS);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC is computed over the plain key bytes, not the ciphertext, with the same derived
        // key.
        mac.init(key);
        Base64.Encoder b64 = Base64.getEncoder();
        // Unlike the plain JSON in importFromJson there is no key_content field, so an imported
        // user stays unactivated until its code is given.
        return new JSONObject().put("system_id", "sys-2").put("user_id", userId).put("pc_key_version", 6)
                .put("key_flags", 0).put("expiration_timestamp", "2099-12-31").put("pc_external_url", SERVER)
                .put("encrypted_key", new JSONObject().put("data", b64.encodeToString(cipher.doFinal(raw)))
                        .put("iv", b64.encodeToString(iv)).put("hmac", b64.encodeToString(mac.doFinal(raw))))
                .toString();
    }

    static SdkError activate(PCUser user, String code) {
        // Starts as ApiError(3), so if no callback has run by the time activateUser returns, the
        // helper reports that error instead of success. The result is read straight after the
        // call, which depends on callbacks running on the calling thread.
        AtomicReference<SdkError> result = new AtomicReference<>(new ApiError(3));
        PCUsersManager.activateUser(user, code, new ActionListener() {
            @Override
            public void success() {
                result.set(null);
            }

            @Override
            public void error(SdkError error) {
                result.set(error);
            }
        });
        return result.get();
    }

    static SdkError setPassword(PCUser user, String name, String password) {
        // Same pattern as activate: the preset error remains if the callback has not run before
        // setPassword returns.
        AtomicReference<SdkError> result = new AtomicReference<>(new ApiError(3));
        PCUsersManager.setPassword(user, name, password, new SimpleCallback() {
            @Override
            public void success() {
                result.set(null);
            }

            @Override
            public void error(SdkError ex) {
                result.set(ex);
            }
        });
        return result.get();
    }

    static SdkError unlock(PCUser user, String password) {
        AtomicReference<SdkError> result = new AtomicReference<>(new ApiError(3));
        PCUsersManager.submitPasswordForUser(user, password, new BasicCallback() {
            @Override
            public void success() {
                result.set(null);
            }

            @Override
            public void error(SdkError ex) {
                result.set(ex);
            }
        });
        return result.get();
    }

    @Test
    public void initAndImportFromQrText() {
        assertTrue(PayControlSdk.isInitialized());
        PCUser user = qrUser("user-1");
        assertEquals("user-1", user.getUserId());
        assertEquals("sys-1", user.getPublicId());
        assertEquals(SERVER, user.getDeviceId());
        assertTrue(user.isActivated());
        assertTrue(user.isReadyToSign());
    }

    @Test
    public void importFromJson() throws Exception {
        // key_content carries the 64 key bytes in Base64, so this user is activated and ready to
        // sign straight after import.
        String plain = new JSONObject().put("system_id", "sys-2").put("user_id", "user-3").put("pc_key_version", 6)
                .put("expiration_timestamp", "2099-12-31").put("key_content", Base64.getEncoder().encodeToString(CodecUtils.fromHex(KEYS))).toString();
        PCUser user = PCUsersManager.importUser(plain);
        assertEquals("user-3", user.getUserId());
        assertTrue(user.isActivated());
        assertTrue(user.isReadyToSign());

        PCUser encrypted = PCUsersManager.importUser(encryptedKeyJson("user-4", "123456"));
        assertEquals("sys-2", encrypted.getPublicId());
        assertFalse(encrypted.isActivated());
    }

    @Test
    public void importFromXmlWithAnAttributeAndTabs() {
        // An attribute on the root element and tab indentation must not stop the user and system
        // ids from being read.
        PCUser user = PCUsersManager.importUser("<user v=\"1\">\n\t<userId>user-7</userId>\n\t<systemId>sys-7</systemId>\n</user>");
        assertEquals("user-7", user.getUserId());
        assertEquals("sys-7", user.getPublicId());
    }

    @Test
    public void offlineActivationTakesOnlyItsCode() throws Exception {
        PCUser user = PCUsersManager.importUser(encryptedKeyJson("user-5", "123456"));
        // A wrong code yields error type 12 and leaves the key unactivated, so the right code
        // still works afterwards.
        assertEquals(12, activate(user, "654321").getType());
        assertFalse(user.isActivated());

        assertNull(activate(user, "123456"));
        assertTrue(user.isActivated());
        assertTrue(user.isReadyToSign());
    }

    @Test
    public void passwordIsSetAndUnlocksTheStoredKey() throws Exception {
        PCUser user = PCUsersManager.importUser(encryptedKeyJson("user-6", "123456"));
        assertNull(activate(user, "123456"));
        assertEquals("shorter than the policy's 6", 17, setPassword(user, "My key", "12345").getType());
        assertNull(setPassword(user, "My key", "Secret-2026"));

        // The copy is looked up by the user id string. After free it cannot sign until the right
        // password is submitted.
        PCUser stored = PCUsersManager.findUserByName("user-6");
        assertNotNull(stored);
        stored.free(); // as after a restart: no password cached
        assertFalse(stored.isReadyToSign());
        // A wrong password gives error type 5 and leaves the key locked.
        assertEquals(5, unlock(stored, "Secret-2025").getType());
        assertFalse(stored.isReadyToSign());
        assertNull(unlock(stored, "Secret-2026"));
        assertTrue(stored.isReadyToSign());
    }

    @Test
    public void screenTypes() {
        // JSON input is classified by which field it contains. Newline input is classified by its
        // first line: 203 means a transaction and 201 a user. Plain text, or a non-numeric first
        // line over several lines, gives None.
        assertEquals(PayControlSdk.ScreenType.PCUser, PayControlSdk.parseScreenType("{\"user_id\":\"u\"}"));
        assertEquals(PayControlSdk.ScreenType.PCTransaction, PayControlSdk.parseScreenType("{\"transaction_id\":\"t\"}"));
        assertEquals(PayControlSdk.ScreenType.PCLogin, PayControlSdk.parseScreenType("{\"type\":\"login\"}"));
        assertEquals(PayControlSdk.ScreenType.PCRestoreRequisites, PayControlSdk.parseScreenType("{\"auth_template\":\"c\"}"));
        assertEquals(PayControlSdk.ScreenType.PCeKYC, PayControlSdk.parseScreenType("{\"pc-kyc-connector-url\":\"k\"}"));
        assertEquals(PayControlSdk.ScreenType.PCTransaction, PayControlSdk.parseScreenType("203\nsys\nuser\ntx\n1\n6\nPay 10"));
        assertEquals(PayControlSdk.ScreenType.PCUser, PayControlSdk.parseScreenType("201\nsys-1\nuser-1\nname\n" + KEYS + "\n31.12.2099"));
        assertEquals(PayControlSdk.ScreenType.None, PayControlSdk.parseScreenType("hello"));
        assertEquals(PayControlSdk.ScreenType.None, PayControlSdk.parseScreenType("abc\n1\n2\n3\n4\n5"));
    }

    @Test
    public void confirmCodeComesFromTheTransactionData() {
        PCUser user = qrUser("user-7");
        Transaction payment = TransactionsManager.parseTransaction("203\nsys-1\nuser-7\ntx-1\n1\n8\nPay 10 EUR to Alice");
        Transaction other = TransactionsManager.parseTransaction("203\nsys-1\nuser-7\ntx-2\n1\n8\nPay 99 EUR to Mallory");

        String code = TransactionsManager.confirmOffline(user, payment).getConfirmCode();
        // The code has eight digits and is the same on every call for the same user and
        // transaction, so it is derived rather than random.
        assertTrue(code, code.matches("[0-9]{8}"));
        assertEquals(code, TransactionsManager.confirmOffline(user, payment).getConfirmCode());
        assertNotEquals(code, TransactionsManager.confirmOffline(user, other).getConfirmCode());
        assertNotEquals(code, TransactionsManager.declineOffline(user, payment).getCode());
        // user-8 is built from the same KEYS as user-7, so this inequality shows the code depends
        // on more of the user than its key bytes.
        assertNotEquals(code, TransactionsManager.confirmOffline(qrUser("user-8"), payment).getConfirmCode());
    }

    @Test
    public void noCodeFromAnExpiredOrLockedKey() {
        Transaction payment = TransactionsManager.parseTransaction("203\nsys-1\nuser-10\ntx-1\n1\n8\nPay 10 EUR");
        // A key whose expiry has passed gives null instead of a code.
        assertNull(TransactionsManager.confirmOffline(qrUser("user-10", "01.01.2020"), payment));
        PCUser locked = qrUser("user-11");
        // After free, neither confirm nor decline can produce a code.
        locked.free();
        assertNull(TransactionsManager.confirmOffline(locked, payment));
        assertNull(TransactionsManager.declineOffline(locked, payment));
    }

    @Test
    public void licenceValidWhileAStoredOneIsAheadOfTheClock() throws Exception {
        PCUser user = qrUser("user-9");
        LicenseStorage licences = user.getLicenseStorage();
        assertTrue("first launch stores a 30-day licence", licences.isValid());

        License2 expired = License2.createDefault();
        // validUntil is in seconds, hence the division of the millisecond clock: one second in the
        // past here, 60 seconds ahead below.
        expired.validUntil = System.currentTimeMillis() / 1000 - 1;
        License2 valid = License2.createDefault();
        valid.validUntil = System.currentTimeMillis() / 1000 + 60;
        // With a valid licence in the list, update returns true. With only an expired one it
        // returns false and the storage stops being valid.
        assertTrue(licences.update(Arrays.asList(expired, valid)));
        assertFalse(licences.update(Arrays.asList(expired)));
        assertFalse(licences.isValid());

        // an API 7 request then waits for the server's licences, and without them never goes out
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> outcome = new AtomicReference<>();
        PayControlSdk.getInstance().eventSender.runInBackground(new LicensesV7Task(SERVER, RuntimeEnvironment.getApplication()),
                user, new InteractionManager.ResultCallback() {
                    @Override
                    public void onReady() {
                        outcome.set("sent");
                        done.countDown();
                    }

                    @Override
                    public void error(ApiError apiError) {
                        outcome.set(apiError);
                        done.countDown();
                    }
                });
        // The wait is bounded at 30 seconds, and the outcome must then be the error rather than
        // "sent".
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof ApiError);
    }
}
