package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.SdkError;

/** Key details (J13), rename (J14), change of protection (J15) and deletion (J16), from the key list. */
@RunWith(RobolectricTestRunner.class)
public class KeyDetailsJobsTest {
    /** The PIN 1357 as the PIN pad pads it. */
    private static final String PASSWORD = "135700";

    private PCUser user;

    @Before
    public void setUp() throws Exception {
        user = storedKey(PASSWORD, new ProtectionMethod("Alice", ProtectionMethod.Type.Password, null));
    }

    /**
     * Starts the stand-ins and stores a key that the signing server issued (password policy weak), under
     * the password and protection method given, as registration leaves it; the key is locked.
     */
    static PCUser storedKey(String password, ProtectionMethod method) throws Exception {
        AppHost.setUp();
        // a device has its keystore when the app starts: the SDK's init that the app ran without it is run again
        PayControlSdk.init(RuntimeEnvironment.getApplication());
        JSONObject key = AppHost.signing().issueKey("bank1", "Alice", 0x20, false);
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(new AssertionError(e)); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        activated.get(1, TimeUnit.SECONDS);
        assertEquals(0, PCUsersManager.storeUser(user, "Alice", password));
        SharedData.getInstance().addProtectionMethod(method);
        user.free();
        return user;
    }

    /** Robolectric keeps the app's singletons between the tests of a class: the jobs run as one visit. */
    @Test
    public void keyIsShownRenamedGivenANewPinAndDeleted() throws Exception {
        // J13: the details show the key and the certificate that the server issued for it
        AppHost.signing().addCertificate(user.getUserId(),
                getClass().getResourceAsStream("/tech/brisavik/sdk/core/alice-certificate.pem").readAllBytes());
        AppHost.launch(null);
        Activity list = AppHost.settle(3000);
        ((View) list.findViewById(R.id.label_user_name).getParent()).performClick();
        Activity details = AppHost.settle(2000);
        String screen = AppHost.screen(details);
        assertTrue(screen, screen.contains('"' + user.getUserId() + '"'));
        assertTrue(screen, screen.contains("\"Certificate status issued\""));
        assertTrue(screen, screen.contains("\"CN=Alice,O=bank1\""));

        // J14: rename
        shadowOf(details).clickMenuItem(R.id.menu_rename);
        AppHost.settle(500);
        ((EditText) shown(details).findViewById(R.id.edit_text_enter_value)).setText("Salary");
        click(details, R.id.button_next);
        AppHost.settle(500);
        assertEquals("Salary", details.getTitle().toString());
        assertEquals("Salary", PCUsersManager.getAllUsers().get(0).getName());

        // J15: the old PIN unlocks the key, the new one is made and repeated, the fingerprint offer declined
        shadowOf(details).clickMenuItem(R.id.menu_change_password);
        Activity credentials = AppHost.settle(1000);
        typePin(credentials, "1357");
        returnResult(credentials);
        typePin(details, "2468");
        click(details, R.id.next);
        AppHost.settle(500);
        typePin(details, "2468");
        click(details, R.id.next);
        AppHost.settle(500);
        answerFingerprint(details, false);
        assertTrue(shown(details).findViewById(R.id.recycler_view_key_info) != null);
        PCUser stored = PCUsersManager.getAllUsers().get(0);
        assertEquals(5, PCUsersManager.submitPassword(stored, PASSWORD));
        assertEquals(0, PCUsersManager.submitPassword(stored, "246800"));

        // J16: delete
        shadowOf(details).clickMenuItem(R.id.menu_remove);
        AppHost.settle(500);
        DialogFragment question = (DialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("dialog_alert_fragment_tag");
        withText(question.getDialog().getWindow().getDecorView(), "Delete").performClick();
        list = returnResult(details);
        assertTrue(PCUsersManager.getAllUsers().isEmpty());
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("#label_hello"));
    }

    /** Hands the result of a screen, once it finishes, to the screen that started it. */
    private static Activity returnResult(Activity started) throws Exception {
        AppHost.settle(500);
        assertTrue(started.isFinishing());
        Activity caller = AppHost.top();
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        return AppHost.settle(1000);
    }

    /** Answers the fingerprint prompt as the user does: a touch, or its "no thanks" button. */
    static void answerFingerprint(Activity activity, boolean touch) throws Exception {
        Fragment prompt = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
        if (touch) {
            Object model = field(prompt, "mViewModel");
            Method crypto = model.getClass().getDeclaredMethod("getCryptoObject");
            crypto.setAccessible(true);
            Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                    .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
            result.setAccessible(true);
            Method succeeded = prompt.getClass().getDeclaredMethod("onAuthenticationSucceeded", BiometricPrompt.AuthenticationResult.class);
            succeeded.setAccessible(true);
            succeeded.invoke(prompt, result.newInstance(crypto.invoke(model), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        } else {
            Method cancel = prompt.getClass().getDeclaredMethod("onCancelButtonPressed");
            cancel.setAccessible(true);
            cancel.invoke(prompt);
        }
        AppHost.settle(1000);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            withText(shown(activity), String.valueOf(digit)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        shown(activity).findViewById(id).performClick();
    }

    /** The screen on top of the activity's fragment stack. */
    private static View shown(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
