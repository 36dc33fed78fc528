package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.views.activities.KeyInfoActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/** Key details, rename, change of protection and deletion, from the key list. */
@RunWith(RobolectricTestRunner.class)
public class KeyDetailsJobsTest {
    /** The PIN 1357 as the PIN pad pads it. */
    private static final String PASSWORD = "135700";

    private PCUser user;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        user = storedKey(PASSWORD, new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /**
     * Stores a key that the signing server issued (password policy weak), under
     * the password and protection method given, as registration leaves it; the key is locked.
     */
    static PCUser storedKey(String password, ProtectionMethod method) throws Exception {
        return AppHost.storedKey(AppHost.signing().issueKey("bank1", "Alice", 0x20, false), "Alice", password, method, false);
    }

    /** Robolectric keeps the app's singletons between the tests of a class: the jobs run as one visit. */
    @Test
    public void keyIsShownRenamedGivenANewPinAndDeleted() throws Exception {
        // The details show the key and the certificate that the server issued for it
        AppHost.signing().addCertificate(user.getUserId(),
                getClass().getResourceAsStream("/tech/brisavik/sdk/core/alice-certificate.pem").readAllBytes());
        AppHost.launch(null);
        Activity list = AppHost.waitFor(R.id.label_user_name, 1);
        ((View) AppHost.view(list, R.id.label_user_name).getParent()).performClick();
        Activity details = AppHost.settleUntil(top -> top instanceof KeyInfoActivity && AppHost.screen(top).contains("CN=Alice"));
        String screen = AppHost.screen(details);
        assertTrue(screen, screen.contains('"' + user.getUserId() + '"'));
        assertTrue(screen, screen.contains("\"Certificate status issued\""));
        assertTrue(screen, screen.contains("\"CN=Alice,O=bank1\""));
        // each item of the key with its value, and no Feedback row: the theme has no links
        List<View> titles = AppHost.views(details, R.id.title_key_info), values = AppHost.views(details, R.id.value_key_info);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.size(); i++) {
            items.append(((TextView) titles.get(i)).getText()).append(": ").append(((TextView) values.get(i)).getText()).append('\n');
        }
        for (String item : new String[]{"System ID: bank1", "User ID: " + user.getUserId(), "Valid till: \\d", "Device fingerprint: Not used",
                "Push ID: Not used", "Server address for interaction: " + user.getDeviceId(), "API version: 7", "Public key: Not used",
                "Key protection requirements: Password policy weak", "Events registration: Events collection disabled"}) {
            assertTrue(items.toString(), Pattern.compile("^" + item, Pattern.MULTILINE).matcher(items).find());
        }
        assertTrue(screen, AppHost.views(details, R.id.action_feedback).isEmpty());

        // Rename
        shadowOf(details).clickMenuItem(R.id.menu_rename);
        AppHost.settle(500);
        screen = AppHost.screen(details);
        assertTrue(screen, screen.contains("#label_title \"Change key name\"") && screen.contains("\"Enter a new name for the key\"")
                && screen.contains("hint \"Enter key name\""));
        ((EditText) AppHost.view(details, R.id.edit_text_enter_value)).setText("Salary");
        AppHost.view(details, R.id.button_next).performClick();
        AppHost.settle(500);
        assertEquals("Salary", details.getTitle().toString());
        assertEquals("Salary", PCUsersManager.getAllUsers().get(0).getName());

        // The old PIN unlocks the key, the new one is made and repeated, the fingerprint offer declined
        shadowOf(details).clickMenuItem(R.id.menu_change_password);
        Activity credentials = AppHost.settle(1000);
        AppHost.typePin(credentials, "1357");
        AppHost.settleUntil(top -> top == details);
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        AppHost.settle(500);
        AppHost.typePin(details, "2468");
        AppHost.view(details, R.id.next).performClick();
        AppHost.settle(500);
        AppHost.answerFingerprint(details, false);
        assertTrue(AppHost.fragment(details).getView().findViewById(R.id.recycler_view_key_info) != null);
        PCUser stored = PCUsersManager.getAllUsers().get(0);
        assertEquals(5, PCUsersManager.submitPassword(stored, PASSWORD));
        assertEquals(0, PCUsersManager.submitPassword(stored, "246800"));

        // Delete
        shadowOf(details).clickMenuItem(R.id.menu_remove);
        AppHost.settle(500);
        AppHost.click(details, R.string.common_action_delete);
        AppHost.settleUntil(top -> top instanceof MainActivity && !AppHost.views(top, R.id.label_hello).isEmpty());
        assertTrue(PCUsersManager.getAllUsers().isEmpty());
    }
}
