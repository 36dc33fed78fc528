/*
 * Runs key backups end to end against a local drive server, with a Google account signed in. One
 * test restores a key from backups uploaded beforehand: a wrong codeword, then the right one, then
 * PIN protection, then the settings' backup list, where another backup is deleted. The other test
 * backs up an existing key from its details screen. setUp publishes the drive address in the
 * drive.rootUrl system property, which tearDown clears. Helpers enroll codewords through
 * KeyManager and find list rows by key name.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.views.activities.BackupsActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;
import ru.lorravel.app.services.PushFcmIntentService;
import stubs.drive.DriveServer;
import stubs.google.SignedInAccount;
import tech.brisavik.sdk.core.KeyManager;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.UserBackupData;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.TypedErrorCallback;

/** Key backups on the drive stand-in, made from a key's details and restored, with a signed-in Google account. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * The password that registeredUser gives the keys it stores and then unlocks.
     */
    private static final String PASSWORD = "Secret123";
    /**
     * Used both to enroll the uploaded backups and to restore them; any other codeword must be
     * refused on restore.
     */
    private static final String CODEWORD = "codeword1";

    /**
     * A new server for each test; its files() shows what the app uploaded or deleted.
     */
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        AppHost.runWorkersInTheAppProcess();
        AppHost.setUpWithOwnStandIns();
        drive = new DriveServer(0).start();
        // A system property is JVM-wide, so tearDown clears it to keep the address from reaching
        // later tests in the same JVM.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        // The account is signed in before any screen opens; both tests dismiss the account dialog
        // with Continue.
        SignedInAccount.signIn(RuntimeEnvironment.getApplication(), "alice@example.com");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
        drive.stop();
        System.clearProperty("drive.rootUrl");
    }

    /** A fresh install restores a key from its backup on the drive, from the no-keys screen; the full list, from the settings, then knows it and deletes another. */
    @Test
    public void aBackupOnTheDriveIsRestoredFromTheNoKeysScreenIntoAWorkingKey() throws Exception {
        // Alice's and then Bob's key are registered, backed up and deleted on the device, leaving
        // a fresh install with two backups; bob ends holding Bob's id because Bob comes last.
        String bob = null;
        for (String name : new String[]{"Alice", "Bob"}) {
            PCUser user = registeredUser(name);
            bob = user.getUserId();
            // Backups are named by user id plus .backup, the same name checked after the deletion
            // and after the app's own backup.
            drive.put(bob + ".backup", enrolled(user).toJson());
            PCUsersManager.deleteUser(user);
        }
        // the token that Google Play services hands a fresh install
        Robolectric.buildService(PushFcmIntentService.class).create().get().onNewToken("fcm-token-1");
        AppHost.launch(null);
        AppHost.view(AppHost.waitFor(R.id.button_backups, 1), R.id.button_backups).performClick();
        Activity backups = openTheList();
        // Bob's backup is restored first with a wrong codeword, which must show the restore-failed
        // message, and then with the right one.
        row(backups, "Bob").findViewById(R.id.action_restore).performClick();
        enterCodeword(backups, "wrong-codeword");
        String refused = backups.getString(R.string.backups_error_failed_to_restore);
        AppHost.settleUntil(top -> AppHost.screen(backups).contains(refused));
        enterCodeword(backups, CODEWORD);
        // The right codeword leads to RegistrationActivity, where the restored key gets its PIN
        // through the registration test's helper.
        RegistrationJobTest.protectWithPin(AppHost.settleUntil(top -> top instanceof RegistrationActivity));
        // The restore is done when the screen returns to the backups list and Bob's restore action
        // is no longer visible.
        AppHost.settleUntil(top -> top == backups && row(backups, "Bob").findViewById(R.id.action_restore).getVisibility() != View.VISIBLE);
        backups.onBackPressed(); // closed
        Activity main = AppHost.settleUntil(top -> top instanceof MainActivity && !AppHost.views(top, R.id.label_user_name).isEmpty());
        assertEquals("Bob", AppHost.text(main, R.id.label_user_name));
        // The only stored key is Bob's restored one, and it accepts 135700.
        assertEquals(0, PCUsersManager.submitPassword(PCUsersManager.getAllUsers().get(0), "135700"));

        // all the backups, from the settings: Bob's is saved, Alice's is deleted
        AppHost.view(main, R.id.button_settings).performClick();
        AppHost.view(AppHost.waitFor(R.id.action_backups, 1), R.id.action_backups).performClick();
        // The wait looks for action_primary in the screen text, meaning the account dialog is up,
        // before Continue is clicked.
        Activity all = AppHost.settleUntil(top -> top instanceof BackupsActivity && AppHost.screen(top).contains("#action_primary"));
        AppHost.click(all, R.string.common_action_continue);
        AppHost.waitFor(R.id.label_key_name, 2);
        // Bob's backup shows as saved, since its key is now on the device.
        assertEquals(all.getString(R.string.backups_label_key_saved), ((TextView) row(all, "Bob").findViewById(R.id.label_status)).getText().toString());
        row(all, "Alice").findViewById(R.id.action_open_backup_menu).performClick();
        // The short settles let the backup menu, and then the confirmation dialog, appear before
        // their items are clicked.
        AppHost.settle(300);
        AppHost.click(all, R.string.backups_action_delete_backup);
        AppHost.settle(300);
        AppHost.click(all, R.string.common_action_yes);
        // Deletion is checked at the drive: waiting for one file left, then checking that it is
        // Bob's.
        AppHost.settleUntil(top -> drive.files().size() == 1);
        assertEquals(bob + ".backup", drive.files().values().iterator().next().name);
    }

    /** A backup made from the key's details: a codeword made and repeated, enrolled and uploaded; the key's PIN stays. */
    @Test
    public void keyIsBackedUpFromItsDetails() throws Exception {
        // The key is stored with the password 135700; the last line checks that the backup left it
        // unchanged.
        PCUser user = AppHost.storedKey(AppHost.signing().issueKey("bank1", "Alice", 0x800, false), "Alice", "135700",
                new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null), false);
        AppHost.launch(null);
        Activity list = AppHost.waitFor(R.id.label_user_name, 1);
        ((View) AppHost.view(list, R.id.label_user_name).getParent()).performClick();
        Activity details = AppHost.waitFor(R.id.action_create_backup, 1);
        AppHost.view(details, R.id.action_create_backup).performClick();
        // The codeword is entered on the same PIN pad, first in CreatePasswordFragment and then
        // repeated in EnterPasswordFragment.
        AppHost.settleUntil(top -> AppHost.fragment(details) instanceof CreatePasswordFragment);
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        AppHost.settleUntil(top -> AppHost.fragment(details) instanceof EnterPasswordFragment);
        // a mismatched repeat is refused, and the pad cleared
        AppHost.typePin(details, "1357");
        // The short settle checks the mismatch message and the disabled next button before the pad
        // clears; the next wait lasts until the message is gone.
        AppHost.settle(100);
        assertEquals(details.getString(R.string.common_message_password_mismatch), AppHost.text(details, R.id.label_description));
        assertFalse(AppHost.view(details, R.id.next).isEnabled());
        AppHost.settleUntil(top -> !AppHost.text(details, R.id.label_description).equals(details.getString(R.string.common_message_password_mismatch)));
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        // the signed-in account, offered for the backups
        AppHost.settleUntil(top -> AppHost.screen(details).contains("#action_primary"));
        AppHost.click(details, R.string.common_action_continue);
        // The backup status label appears once the backup has been made.
        AppHost.settleUntil(top -> !AppHost.views(details, R.id.label_backup_status).isEmpty());

        assertEquals(user.getUserId() + ".backup", drive.files().values().iterator().next().name);
        // The signing server holds exactly one template for the key after the codeword is
        // enrolled.
        assertEquals(1, AppHost.signing().key(user.getUserId()).getJSONObject("templates").length());
        assertEquals(0, PCUsersManager.submitPassword(PCUsersManager.getAllUsers().get(0), "135700"));
    }

    /** The backups screen, through its account dialog, once it lists the backups. */
    private static Activity openTheList() throws Exception {
        // Waits for BackupsActivity, opens the restore list, dismisses the account dialog with
        // Continue and returns once the list rows have appeared.
        Activity backups = AppHost.settleUntil(top -> top instanceof BackupsActivity);
        AppHost.view(AppHost.waitFor(R.id.button_restore_keys, 1), R.id.button_restore_keys).performClick();
        AppHost.settle(300);
        AppHost.click(backups, R.string.common_action_continue);
        AppHost.waitFor(R.id.label_key_name, 2);
        return backups;
    }

    /** The backup's row in the list. */
    private static View row(Activity backups, String name) {
        // Matches the label text exactly and returns the label's parent as the row; when no row
        // matches, it throws an AssertionError naming the key, so a missing backup fails clearly.
        for (View label : AppHost.views(backups, R.id.label_key_name)) {
            if (name.equals(((TextView) label).getText().toString())) return (View) label.getParent();
        }
        throw new AssertionError("No backup of " + name);
    }

    private static void enterCodeword(Activity backups, String codeword) throws Exception {
        ((EditText) AppHost.view(AppHost.waitFor(R.id.edit_text_enter_value, 1), R.id.edit_text_enter_value)).setText(codeword);
        AppHost.view(backups, R.id.button_next).performClick();
    }

    private static UserBackupData enrolled(PCUser user) throws Exception {
        // Adapts enrollCodeword's callback to a future: task creation and cancellation are
        // ignored, and an error fails with both error objects in its message.
        CompletableFuture<UserBackupData> enrolled = new CompletableFuture<>();
        KeyManager.enrollCodeword(user, CODEWORD, new TypedErrorCallback() {
            public void onTaskCreated(PayTask task) { }
            public void onTaskCancelled() { }
            public void success(UserBackupData d) { enrolled.complete(d); }
            public void error(PCError p, ApiError a) { enrolled.completeExceptionally(new AssertionError(p + " " + a)); }
        });
        return await(enrolled);
    }

    /** A key the signing stand-in issued, protected with a password, registered and unlocked. */
    private static PCUser registeredUser(String name) throws Exception {
        PCUser user = AppHost.storedKey(AppHost.signing().issueKey("bank1", name, 0x800, false), name, PASSWORD,
                new ProtectionMethod(name, ProtectionMethod.Type.Password, null), true);
        // A nonzero result fails the test here, before any backup is made of the key.
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        return user;
    }
}
