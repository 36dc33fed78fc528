package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;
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

/** J17 and J18: key backups on the drive stand-in, with a signed-in Google account. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private static final String PASSWORD = "Secret123";
    private static final String CODEWORD = "codeword1";

    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        drive = new DriveServer(0).start();
        System.setProperty("drive.rootUrl", drive.rootUrl());
        SignedInAccount.signIn(RuntimeEnvironment.getApplication(), "alice@example.com");
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty("drive.rootUrl");
    }

    @Test
    public void backupOnTheDriveIsRestoredIntoRegistration() throws Exception {
        PCUser user = registeredUser();
        UserBackupData backup = enrolled(user);
        drive.put(user.getUserId() + ".backup", backup.toJson());
        PCUsersManager.deleteUser(user);
        AppHost.launch(null);
        AppHost.settle(3000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupsActivity.class).putExtra("data_login_info", true);
        Activity activity = Robolectric.buildActivity(BackupsActivity.class, intent).setup().get();
        AppHost.settle(300);
        activity.findViewById(R.id.button_restore_keys).performClick();
        AppHost.settle(300);
        AppHost.click(activity, R.string.common_action_continue);
        waitFor(activity, R.id.action_restore, 10_000);
        activity.findViewById(R.id.action_restore).performClick();
        AppHost.settle(300);
        ((EditText) activity.findViewById(R.id.edit_text_enter_value)).setText(CODEWORD);
        activity.findViewById(R.id.button_next).performClick();
        Intent registration = null;
        for (long end = System.currentTimeMillis() + 15_000; registration == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            registration = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(registration);
        assertTrue(registration.getBooleanExtra("data_is_user_restored", false));
        assertEquals("Alice", registration.getStringExtra("data_user_name_from_backup"));
    }

    /** J17 from the key's details: a codeword made and repeated, enrolled and uploaded; the key's PIN stays. */
    @Test
    public void keyIsBackedUpFromItsDetails() throws Exception {
        PCUser user = AppHost.storedKey(AppHost.signing().issueKey("bank1", "Alice", 0x800, false), "Alice", "135700",
                new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null), false);
        AppHost.launch(null);
        Activity list = AppHost.waitFor(R.id.label_user_name, 1);
        ((View) AppHost.view(list, R.id.label_user_name).getParent()).performClick();
        Activity details = AppHost.waitFor(R.id.action_create_backup, 1);
        AppHost.view(details, R.id.action_create_backup).performClick();
        AppHost.settleUntil(top -> AppHost.fragment(details) instanceof CreatePasswordFragment);
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        AppHost.settleUntil(top -> AppHost.fragment(details) instanceof EnterPasswordFragment);
        // a mismatched repeat is refused, and the pad cleared
        AppHost.typePin(details, "1357");
        AppHost.settle(100);
        assertEquals(details.getString(R.string.common_message_password_mismatch), AppHost.text(details, R.id.label_description));
        assertFalse(AppHost.view(details, R.id.next).isEnabled());
        AppHost.settleUntil(top -> !AppHost.text(details, R.id.label_description).equals(details.getString(R.string.common_message_password_mismatch)));
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        // the signed-in account, offered for the backups
        AppHost.settleUntil(top -> AppHost.screen(details).contains("#action_primary"));
        AppHost.click(details, R.string.common_action_continue);
        AppHost.settleUntil(top -> !AppHost.views(details, R.id.label_backup_status).isEmpty());

        assertEquals(user.getUserId() + ".backup", drive.files().values().iterator().next().name);
        assertEquals(1, AppHost.signing().key(user.getUserId()).getJSONObject("templates").length());
        assertEquals(0, PCUsersManager.submitPassword(PCUsersManager.getAllUsers().get(0), "135700"));
    }

    static void waitFor(Activity activity, int id, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                return;
            }
            AppHost.settle(50);
        }
        throw new AssertionError("Not shown: " + activity.getResources().getResourceEntryName(id) + "\n" + AppHost.screen(activity));
    }

    private static UserBackupData enrolled(PCUser user) throws Exception {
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
    private static PCUser registeredUser() throws Exception {
        PCUser user = AppHost.storedKey(AppHost.signing().issueKey("bank1", "Alice", 0x800, false), "Alice", PASSWORD,
                new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null), true);
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        return user;
    }
}
