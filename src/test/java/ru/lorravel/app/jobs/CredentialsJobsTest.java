package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.lorravel.app.AppHost.text;

import android.app.Activity;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.CredentialsActivity;
import ru.lorravel.app.utils.CryptoUtils;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.v5.utils.PCError;

/** A key is unlocked (PIN, fingerprint) when confirming a transaction needs it; the fingerprint is re-armed. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsJobsTest {
    /** The PIN 1357 as the PIN pad pads it. */
    private static final String PASSWORD = "135700";

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        server = AppHost.signing();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void confirmingATransactionAsksForThePinThatUnlocksTheKeyUntilTheAppIsInTheBackground() throws Exception {
        PCUser user = savedKey(new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null));
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        Activity credentials = confirmFromTheList();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        assertEquals("Enter password for key: Alice", text(credentials, R.id.label_title));
        AppHost.typePin(credentials, "1357");
        AppHost.settleUntil(top -> status(user, id).equals("confirmed"));
        assertTrue(server.transaction(user.getUserId(), id).has("signature"));

        // the key stays unlocked in the app; once the app was in the background, it asks again
        String next = server.addTransaction(user.getUserId(), "Pay 200 to Eve", null, null);
        AppHost.background(2000);
        AppHost.foreground();
        credentials = confirmFromTheList();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        AppHost.typePin(credentials, "1357");
        AppHost.settleUntil(top -> status(user, next).equals("confirmed"));
    }

    @Test
    public void aWrongPinIsRefusedAndClearedThenTheRightOneUnlocksAKeyWhosePolicyAllowsNoPassword() throws Exception {
        // password policy 0 lets a key go without a password; this one was given a PIN
        PCUser user = AppHost.storedKey(server.issueKey("bank1", "Alice", 0, false), "Alice", PASSWORD,
                new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null), true);
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        Activity credentials = confirmFromTheList();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        AppHost.typePin(credentials, "2468");
        String refusal = new PCError(5).getMessage();
        AppHost.settleUntil(top -> AppHost.screen(credentials).contains("#tvError \"" + refusal + '"'));
        assertEquals("pending", status(user, id));
        AppHost.settle(1500); // the pad is cleared for the next try
        AppHost.typePin(credentials, "1357");
        AppHost.settleUntil(top -> status(user, id).equals("confirmed"));
    }

    @Test
    public void theFingerprintUnlocksAKeyThatItProtects() throws Exception {
        PCUser user = savedKey(fingerprintProtection());
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        Activity transaction = confirmFromTheList();
        assertNotNull(AppHost.fingerprintPrompt(transaction)); // the prompt, no PIN screen
        AppHost.answerFingerprint(transaction, true);
        AppHost.settleUntil(top -> status(user, id).equals("confirmed"));
    }

    @Test
    public void aFingerprintKeyInvalidatedByANewEnrolmentIsReArmedAfterThePin() throws Exception {
        PCUser user = savedKey(fingerprintProtection());
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        KeyStore device = KeyStore.getInstance("AndroidKeyStore");
        device.load(null);
        device.setKeyEntry("key_for_password_encryption", new InvalidatedKey(), null, null);
        AppHost.launch(null);
        Activity credentials = confirmFromTheList();
        assertEquals(CredentialsActivity.class, credentials.getClass());
        AppHost.typePin(credentials, "1357");
        AppHost.settleUntil(top -> AppHost.fingerprintPrompt(credentials) != null);
        AppHost.answerFingerprint(credentials, true);
        AppHost.settleUntil(top -> credentials.isDestroyed()); // after the success message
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
     * Opens the key's only transaction from the key list and taps "confirm"; returns the PIN screen,
     * or the transaction's screen with the fingerprint prompt over it.
     */
    private static Activity confirmFromTheList() throws Exception {
        AppHost.view(AppHost.waitFor(R.id.button_open_transactions, 1), R.id.button_open_transactions).performClick();
        AppHost.view(AppHost.waitFor(R.id.button_confirm, 1), R.id.button_confirm).performClick();
        return AppHost.settleUntil(top -> top instanceof CredentialsActivity && !AppHost.views(top, R.id.tvOne).isEmpty()
                || AppHost.fingerprintPrompt(top) != null);
    }

    private String status(PCUser user, String id) throws Exception {
        return server.transaction(user.getUserId(), id).getString("status");
    }

    /** A key saved with the PIN 1357 and the protection given, registered with the server and locked, as registration leaves it. */
    private PCUser savedKey(ProtectionMethod method) throws Exception {
        return AppHost.storedKey(server.issueKey("bank1", "Alice", 0x20, false), "Alice", PASSWORD, method, true);
    }
}
