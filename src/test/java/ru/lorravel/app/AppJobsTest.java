package ru.lorravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import ru.lorravel.app.mvvm.views.fragments.EnterValueFragment;
import ru.lorravel.app.mvvm.views.fragments.MainFragment;
import ru.lorravel.app.mvvm.views.fragments.NoKeysFragment;
import ru.lorravel.app.mvvm.views.fragments.SplashFragment;

/** The app's jobs, started the way the system starts them (AppHost). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /** A fresh install shows the splash, then the screen for adding a first key. */
    @Test
    public void freshInstallShowsSplashThenNoKeysScreen() throws Exception {
        Activity main = AppHost.launch(null);
        assertTrue(AppHost.fragment(main) instanceof SplashFragment);
        Activity shown = AppHost.settle(3000);
        assertTrue(shown instanceof MainActivity);
        assertTrue(AppHost.fragment(shown) instanceof NoKeysFragment);
    }

    /** A user_key link with a key from the signing server asks for the key's activation code. */
    @Test
    public void userKeyLinkAsksForActivationCode() throws Exception {
        String link = AppHost.signing().issueKey("bank", "Demo user", 0, false).getString("deep_link");
        AppHost.launch(link);
        Activity shown = AppHost.settle(4000);
        assertTrue(shown instanceof RegistrationActivity);
        assertTrue(AppHost.fragment(shown) instanceof EnterValueFragment);
        assertEquals(shown.getString(R.string.registration_label_activation_code_with_name, "bank"),
                ((TextView) shown.findViewById(R.id.label_title)).getText().toString());
    }

    /** A stored key is listed on the home screen under its system's name. */
    @Test
    public void storedKeyIsListed() throws Exception {
        AppHost.storedKey(AppHost.signing().issueKey("bank", "Demo user", 0, false), "Salary card", "135790",
                new ProtectionMethod("Salary card", ProtectionMethod.Type.Password, null), false);
        AppHost.launch(null);
        Activity shown = AppHost.settle(4000);
        assertTrue(AppHost.fragment(shown) instanceof MainFragment);
        String screen = AppHost.screen(shown);
        assertTrue(screen, screen.contains("\"Salary card\"") && screen.contains("\"bank\""));
    }

    /** A key that collects location asks again for the location permission that was once granted and is now off. */
    @Test
    public void keyCollectingLocationAsksAgainForTheRevokedPermission() throws Exception {
        AppHost.storedKey(AppHost.signing().issueKey("bank", "Demo user", 0x14, false), "Salary card", "135790",
                new ProtectionMethod("Salary card", ProtectionMethod.Type.Password, null), false);
        SharedData.getInstance().setAppPropLocationPermissionWasGranted();
        AppHost.launch(null);
        Activity shown = AppHost.settle(4000);
        String screen = AppHost.screen(shown);
        assertTrue(screen, screen.contains(shown.getString(R.string.main_question_request_permissions)));
    }
}
