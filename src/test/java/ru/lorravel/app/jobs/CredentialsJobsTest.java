package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.CredentialsActivity;
import ru.lorravel.app.utils.CryptoUtils;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

/** J12: a key is unlocked (PIN, fingerprint) when confirming a transaction needs it; the fingerprint is re-armed. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsJobsTest {
    /** The PIN 1357 as the PIN pad pads it. */
    private static final String PASSWORD = "135700";

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        SharedData.getInstance().setCurrentTransaction(null);
        SharedData.getInstance().setCurrentTransactionList(null);
        server = AppHost.signing();
    }

    @Test
    public void confirmingATransactionAsksForThePinThatUnlocksTheKey() throws Exception {
        PCUser user = savedKey(new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null));
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        Activity transaction = confirmFromTheList();
        Activity credentials = AppHost.top();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        assertEquals("Enter password for key: Alice", ((TextView) credentials.findViewById(R.id.label_title)).getText().toString());
        typePin(credentials, "1357");
        returnResult(credentials, transaction);
        until(() -> status(user, id).equals("confirmed"));
        JSONObject outcome = server.transaction(user.getUserId(), id);
        assertTrue(outcome.has("signature"));
    }

    @Test
    public void aWrongPinIsRefusedAndTheKeyStaysLocked() throws Exception {
        PCUser user = savedKey(new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null));
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        confirmFromTheList();
        Activity credentials = AppHost.top();
        typePin(credentials, "2468");
        String refusal = '"' + new PCError(5).getMessage() + '"';
        until(() -> AppHost.screen(credentials).contains(refusal));
        AppHost.settle(1000);
        assertFalse(credentials.isFinishing());
        assertEquals("pending", status(user, id));
    }

    @Test
    public void theFingerprintUnlocksAKeyThatItProtects() throws Exception {
        PCUser user = savedKey(fingerprintProtection());
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        Activity transaction = confirmFromTheList();
        assertEquals(transaction, AppHost.top()); // the prompt, no PIN screen
        KeyDetailsJobsTest.answerFingerprint(transaction, true);
        until(() -> status(user, id).equals("confirmed"));
    }

    @Test
    public void aFingerprintKeyInvalidatedByANewEnrolmentIsReArmedAfterThePin() throws Exception {
        PCUser user = savedKey(fingerprintProtection());
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        KeyStore device = KeyStore.getInstance("AndroidKeyStore");
        device.load(null);
        device.setKeyEntry("key_for_password_encryption", new InvalidatedKey(), null, null);
        Activity transaction = confirmFromTheList();
        Activity credentials = AppHost.top();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        typePin(credentials, "1357");
        until(() -> prompt(credentials) != null);
        KeyDetailsJobsTest.answerFingerprint(credentials, true);
        returnResult(credentials, transaction); // after the success message
        ProtectionMethod rearmed = SharedData.getInstance().getProtectionMethodForUser(user);
        assertEquals(ProtectionMethod.Type.PasswordOrFingerprint, rearmed.getType());
        Cipher newKey = CryptoUtils.getInstance().getInitializedCipherForDecryption(rearmed.getIV());
        assertEquals(PASSWORD, CryptoUtils.getInstance().decrypt(rearmed.getEncryptedPassword(), newKey));
    }

    /** The key's password under the device's fingerprint key, as registration leaves it when the fingerprint is chosen. */
    private static ProtectionMethod fingerprintProtection() {
        Cipher cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
        return new ProtectionMethod("Alice", CryptoUtils.getInstance().encrypt(PASSWORD, cipher), cipher.getIV());
    }

    /** The device's fingerprint key after a new fingerprint is enrolled: the keystore refuses to use it. */
    private static final class InvalidatedKey implements SecretKey {
        public String getAlgorithm() { return "AES"; }
        public String getFormat() { return "RAW"; }
        public byte[] getEncoded() { return refuse(new KeyPermanentlyInvalidatedException()); }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> byte[] refuse(Throwable refusal) throws E {
        throw (E) refusal;
    }

    /**
     * Starts the app, opens the key's only transaction and taps "confirm"; returns the transaction's
     * screen once the PIN screen or the fingerprint prompt is up.
     */
    private static Activity confirmFromTheList() throws Exception {
        AppHost.launch(null);
        until(() -> AppHost.top().findViewById(R.id.button_open_transactions) != null);
        AppHost.top().findViewById(R.id.button_open_transactions).performClick();
        until(() -> AppHost.top().findViewById(R.id.button_confirm) != null);
        Activity transaction = AppHost.top();
        transaction.findViewById(R.id.button_confirm).performClick();
        until(() -> AppHost.top() instanceof CredentialsActivity && AppHost.top().findViewById(R.id.keyboard) != null
                || prompt(transaction) != null);
        return transaction;
    }

    private static Fragment prompt(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
    }

    private String status(PCUser user, String id) throws Exception {
        return server.transaction(user.getUserId(), id).getString("status");
    }

    /** Runs the app until the condition holds, for at most 30 seconds. */
    private static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle(200);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Types on the PIN pad; the fourth digit submits. */
    private static void typePin(Activity activity, String pin) {
        int[] keys = {R.id.tvZero, R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour, R.id.tvFive, R.id.tvSix, R.id.tvSeven, R.id.tvEight, R.id.tvNine};
        for (char digit : pin.toCharArray()) activity.findViewById(keys[digit - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the PIN screen's result, once it finishes, to the screen that asked, as the system does. */
    private static void returnResult(Activity credentials, Activity asking) throws Exception {
        until(credentials::isFinishing);
        shadowOf(asking).receiveResult(credentials.getIntent(), shadowOf(credentials).getResultCode(), shadowOf(credentials).getResultIntent());
        AppHost.settle(500);
    }

    /** A key saved with the PIN 1357 and the protection given, registered with the server and locked, as registration leaves it. */
    private PCUser savedKey(ProtectionMethod method) throws Exception {
        PayControlApplication.getInstance().initialisePCSDK();
        JSONObject key = server.issueKey("bank1", "Alice", 0x20, false);
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(new AssertionError(e)); }
        });
        await(activated);
        assertEquals(0, PCUsersManager.storeUser(user, "Alice", PASSWORD));
        SharedData.getInstance().addProtectionMethod(method);
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        CompletableFuture<Void> registered = new CompletableFuture<>();
        PCUsersManager.registerUser(user, "push-token-1", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
            public void success() { registered.complete(null); }
            public void error(SdkError e) { registered.completeExceptionally(new AssertionError(e)); }
        });
        await(registered);
        user.free();
        return user;
    }
}
