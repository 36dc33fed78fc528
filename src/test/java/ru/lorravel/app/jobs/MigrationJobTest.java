/*
 * Builds a key the way an older app version stored it, protected by fingerprint alone, then starts
 * the app and walks the migration screen to a new password. The old password comes from running
 * the salt plus a fixed suffix through the device's legacy fingerprint cipher and Base64-encoding
 * the output, so it can be recovered only after a fingerprint is accepted. The test then checks
 * the stored key's protection type, that the new password opens it, and that a single key list is
 * shown.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Base64;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.MigrationActivity;
import ru.lorravel.app.utils.CryptoUtils;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/** A legacy fingerprint-only key is moved to a password the fingerprint unlocks, at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {
    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void fingerprintOnlyKeyGetsANewPasswordThatTheFingerprintKeeps() throws Exception {
        AppHost.setUpWithOwnStandIns();
        // the older app's key: its password came from its salt through the device's legacy fingerprint key
        byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher legacy = CryptoUtils.getInstance().getInitializedCipherForEncryption(true);
        byte[] input = (new String(salt, StandardCharsets.UTF_8) + "PAYCONTROL_PASS_").getBytes(StandardCharsets.UTF_8);
        // Base64.DEFAULT ends its output with a line break, and trim removes it so the stored
        // password has no trailing newline.
        String password = Base64.encodeToString(legacy.update(input), Base64.DEFAULT).trim();
        KeyDetailsJobsTest.storedKey(password, new ProtectionMethod("Alice", ProtectionMethod.Type.Fingerprint, salt));
        // Launching with no link lets the app's own start find the legacy key and open the
        // migration screen.
        AppHost.launch(null);
        Activity migration = AppHost.settle(3000);
        assertEquals(MigrationActivity.class, migration.getClass());
        AppHost.view(migration, R.id.button_do_migration).performClick();
        AppHost.settle(500);
        // This accepted fingerprint comes before the new password is typed; the second accepted
        // answer comes after the password form is submitted.
        AppHost.answerFingerprint(migration, true);
        ((EditText) migration.findViewById(R.id.edit_text_enter_value)).setText("Secret12");
        ((EditText) migration.findViewById(R.id.edit_text_repeat_value)).setText("Secret12");
        AppHost.view(migration, R.id.button_next).performClick();
        AppHost.settle(1000);
        AppHost.answerFingerprint(migration, true);
        AppHost.settle(2500);
        PCUser stored = PCUsersManager.getAllUsers().get(0);
        assertEquals(ProtectionMethod.Type.PasswordOrFingerprint, SharedData.getInstance().getProtectionMethodForUser(stored).getType());
        // A result of 0 from submitPassword is taken as success here, as in the registration test.
        assertEquals(0, PCUsersManager.submitPassword(stored, "Secret12"));
        assertEquals(1, AppHost.views(AppHost.waitFor(R.id.button_settings, 1), R.id.button_settings).size()); // one key list
    }
}
