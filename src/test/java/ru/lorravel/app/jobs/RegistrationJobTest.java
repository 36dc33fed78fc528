/*
 * Adds keys by launching a key's deep link and acting as the user through the activation code, PIN
 * creation, Bluetooth consent and the fingerprint offer. Each test then checks what the SDK stored
 * and what the signing server registered. addKeyFromLink first hands a push token to the FCM
 * service and then calls protectWithPin, which is static and package-visible. One test goes on to
 * the backup step with a signed-in account and a drive server whose root URL is passed by system
 * property. Another calls the view model's loader methods by reflection, so that a step's end is
 * posted before its start has been shown.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterValueFragment;
import ru.lorravel.app.mvvm.views.fragments.KeyBackupFragment;
import ru.lorravel.app.services.PushFcmIntentService;
import stubs.drive.DriveServer;
import stubs.google.SignedInAccount;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.UserBackupData;

/** A key added from a user_key link as the user adds it, and its optional backup. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.runWorkersInTheAppProcess();
        AppHost.setUpWithOwnStandIns();
        server = AppHost.signing();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /** The activation code, a PIN made and repeated, Bluetooth allowed, no fingerprint; the key is stored, registered and listed. */
    @Test
    public void keyFromLinkIsActivatedProtectedByPinRegisteredAndListed() throws Exception {
        JSONObject key = server.issueKey("bank", "Demo user", 0, false);
        addKeyFromLink(key);
        // The screen dump lists views as "#id" followed by quoted text, and the wait ends once the
        // key list's user-name label appears.
        String screen = AppHost.screen(AppHost.settleUntil(a -> AppHost.screen(a).contains("#label_user_name")));

        List<PCUser> users = PCUsersManager.getAllUsers();
        assertEquals(1, users.size());
        // The SDK's only stored user must carry the user_id the server issued.
        assertEquals(key.getString("user_id"), users.get(0).getUserId());
        assertTrue(screen, screen.contains("#label_user_name \"" + users.get(0).getName() + "\""));
        // the PIN pad's four digits, padded, are the key's password
        assertEquals(0, PCUsersManager.submitPassword(users.get(0), "135700"));
        // The server's record must now hold a public key and a push address of the push SDK's
        // device type, which depends on the token given in addKeyFromLink.
        JSONObject registered = server.key(key.getString("user_id"));
        assertTrue(registered.toString(), registered.has("public_key"));
        assertEquals("Edna", registered.getJSONObject("push_address").getString("device_type"));
    }

    /** A temporary key offers a backup: the same password as codeword, the signed-in account, the drive's app-data folder. */
    @Test
    public void temporaryKeyIsBackedUpToTheDrivesAppDataFolder() throws Exception {
        DriveServer drive = new DriveServer(0).start();
        // The property points the app's drive calls at this server, and it is cleared in the
        // finally block so later tests don't pick it up.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        try {
            // Signing in first means the backup step offers this account instead of asking for
            // one.
            SignedInAccount.signIn(RuntimeEnvironment.getApplication(), "alice@example.com");
            JSONObject key = server.issueKey("bank", "Demo user", 0x800, false);
            Activity registration = addKeyFromLink(key);
            // The lambda ignores top and checks the registration activity captured above.
            AppHost.settleUntil(top -> AppHost.fragment(registration) instanceof KeyBackupFragment);
            // Choosing the same password makes the key's password the backup codeword.
            registration.findViewById(R.id.radio_button_same_password).performClick();
            registration.findViewById(R.id.button_next).performClick();
            // the signed-in account, offered for the backups
            AppHost.settleUntil(top -> AppHost.screen(registration).contains("#action_primary"));
            AppHost.click(registration, R.string.common_action_continue);
            // Registration finishes only after the backup step has ended.
            AppHost.settleUntil(top -> registration.isFinishing());

            String userId = key.getString("user_id");
            // There must be exactly one file, named after the user id with ".backup", in the
            // drive's appDataFolder space, and its JSON content must parse back into backup data
            // for the same user.
            assertEquals(1, drive.files().size());
            DriveServer.StoredFile file = drive.files().values().iterator().next();
            assertEquals(userId + ".backup", file.name);
            assertEquals("appDataFolder", file.space);
            assertEquals(userId, UserBackupData.fromJson(new String(file.content, StandardCharsets.UTF_8)).getUserId());
            // The key's server record has one template entry after the backup, and SharedData
            // marks the backup as made for the stored key.
            assertEquals(1, server.key(userId).getJSONObject("templates").length());
            assertTrue(SharedData.getInstance().isBackupCreated(PCUsersManager.getAllUsers().get(0)));
        } finally {
            // Stops the drive server in the finally block, so it ends even when an assertion
            // fails.
            drive.stop();
            System.clearProperty("drive.rootUrl");
        }
    }

    /** A step that ends before the main thread shows its loader (a fast server) still goes on. */
    @Test
    public void stepEndingBeforeItsLoaderShowsStillGoesOn() throws Exception {
        AppHost.launch(server.issueKey("bank", "Demo user", 0, false).getString("deep_link"));
        Activity registration = AppHost.settleUntil(a -> a instanceof RegistrationActivity && AppHost.fragment(a) instanceof EnterValueFragment);
        AbstractPayControlViewModel model = ((RegistrationActivity) registration).getViewModel();
        // getDeclaredMethod with setAccessible reaches methods the test can't call directly; they
        // are looked up by their exact parameter types.
        Method start = AbstractPayControlViewModel.class.getDeclaredMethod("postLiveProcess", String.class, String.class, Runnable.class);
        Method end = AbstractPayControlViewModel.class.getDeclaredMethod("notifyLiveProcessFinished", String.class, int.class, Runnable.class);
        start.setAccessible(true);
        end.setAccessible(true);
        AtomicBoolean next = new AtomicBoolean();
        // both posted before the main thread runs, as a device registration with a fast answer
        start.invoke(model, "Registration in progress", null, null);
        // The end is posted with a continuation that sets the flag. settleUntil returns only if
        // that continuation runs, even though the loader never got a chance to show.
        end.invoke(model, "Registration successful", 1200, (Runnable) () -> next.set(true));
        AppHost.settleUntil(top -> next.get());
    }

    /** Launches the link, then acts as the user up to the fingerprint offer, which is declined. */
    private Activity addKeyFromLink(JSONObject key) throws Exception {
        // the token that Google Play services hands a fresh install
        Robolectric.buildService(PushFcmIntentService.class).create().get().onNewToken("fcm-token-1");
        AppHost.launch(key.getString("deep_link"));
        Activity registration = AppHost.settleUntil(a -> a instanceof RegistrationActivity && AppHost.fragment(a) instanceof EnterValueFragment);
        // The screen dump is the failure message, so a failure shows what appeared instead.
        assertTrue(AppHost.screen(registration), registration instanceof RegistrationActivity);
        ((EditText) registration.findViewById(R.id.edit_text_enter_value)).setText(key.getString("activation_code"));
        registration.findViewById(R.id.button_next).performClick();
        protectWithPin(registration);
        return registration;
    }

    /** From the PIN pad on: the PIN 1357 made, Bluetooth allowed, the PIN repeated, no fingerprint. */
    static void protectWithPin(Activity registration) throws Exception {
        AppHost.settleUntil(top -> AppHost.fragment(registration) instanceof CreatePasswordFragment);
        typePinAndNext(registration, "1357");
        // the Bluetooth consent, then the system's permission dialog
        AppHost.settleUntil(top -> AppHost.screen(registration).contains("#action_primary_explicit"));
        AppHost.click(registration, R.string.common_action_ok);
        // grantPermissions plus onRequestPermissionsResult with request code 0 play the system
        // dialog's answer, since Robolectric shows no real dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        registration.onRequestPermissionsResult(0, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The PIN is repeated on the password entry screen, and the same digits must match the
        // first entry.
        AppHost.settleUntil(top -> AppHost.fragment(registration) instanceof EnterPasswordFragment);
        typePinAndNext(registration, "1357");
        AppHost.settleUntil(top -> AppHost.fingerprintPrompt(registration) != null);
        // Declining the fingerprint leaves the key protected by the PIN alone, which the
        // registration test checks with "135700".
        AppHost.answerFingerprint(registration, false);
    }

    private static void typePinAndNext(Activity activity, String pin) throws Exception {
        AppHost.typePin(activity, pin);
        // Waits for the pad's input to enable the next button before clicking it, so the click
        // isn't lost on a disabled view.
        AppHost.settleUntil(top -> activity.findViewById(R.id.next).isEnabled());
        activity.findViewById(R.id.next).performClick();
    }
}
