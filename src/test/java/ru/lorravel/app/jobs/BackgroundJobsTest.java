package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.services.PushFcmIntentService;
import stubs.kyc.KycServer;
import stubs.signing.SigningServer;
import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.SdkError;

/** J22 (KYC status pushes) and J23 (expiring-key renewal), against the KYC and signing server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final long WAIT = 60_000;

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        SharedData.getInstance().setCurrentTransaction(null);
        SharedData.getInstance().setCurrentTransactionList(null);
        server = AppHost.signing();
    }

    /** A KYC session started at the KYC server stand-in, as the KYC screen starts it; returns its id. */
    private String kycSession() throws Exception {
        KycServer kyc = new KycServer(Arrays.asList("PHOTO_SELFIE"), KycServer.signingIssuer(server));
        kyc.start(0);
        PayControlApplication.getInstance().initialisePCSDK();
        CompletableFuture<KYCSession> started = new CompletableFuture<>();
        KYCManager.startSession(kyc.qrPayload("bank"), "fcm-token-1", DeviceType.Firebase, new KYCManager.SessionCallback() {
            public void success(KYCSession session) { started.complete(session); }
            public void error(KYCError e) { started.completeExceptionally(new AssertionError(e)); }
        });
        return await(started).getSessionId();
    }

    private static void pushKycStatus(String sessionId) {
        Robolectric.buildService(PushFcmIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(Map.of("type", "pc_kyc_status_v1", "session_id", sessionId)).build());
    }

    @Test
    public void fcmPushAboutAKycSessionNotifiesItsStatus() throws Exception {
        String sessionId = kycSession();

        pushKycStatus(sessionId);

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        for (long end = System.currentTimeMillis() + WAIT; shown == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
                if (n.getId() == 300 && sessionId.equals(n.getTag())) shown = n.getNotification();
            }
        }
        assertNotNull(shown);
        assertEquals(app.getString(R.string.common_title_online_registration), String.valueOf(shadowOf(shown).getContentTitle()));
        assertEquals(app.getString(R.string.common_label_kyc_session_status_created), String.valueOf(shadowOf(shown).getContentText()));

        shown.contentIntent.send(); // the tap starts the app on the key list with the session's panel
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (long end = System.currentTimeMillis() + WAIT; view(main, "layout_kyc_session") == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(AppHost.screen(main), view(main, "layout_kyc_session"));
    }

    @Test
    public void confirmingWithAnExpiringKeyRenewsItAtTheServerAndOnTheDevice() throws Exception {
        PCUser user = expiringKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        Activity shown = AppHost.settleUntil(a -> view(a, "button_open_transactions") != null, WAIT);
        view(shown, "button_open_transactions").performClick();
        shown = AppHost.settleUntil(a -> a.getClass().getSimpleName().equals("TransactionActivity") && view(a, "button_confirm") != null, WAIT);
        view(shown, "button_confirm").performClick();
        AppHost.settleUntil(a -> renewedTo(user) != null && renewedTo(user).equals(PCUsersManager.getAllUsers().get(0).getUserId()), WAIT);

        assertEquals("confirmed", server.transaction(user.getUserId(), id).getString("status"));
        String successor = renewedTo(user);
        assertNotNull(successor);
        assertTrue(server.key(successor).has("public_key"));
        List<PCUser> stored = PCUsersManager.getAllUsers();
        assertEquals(1, stored.size());
        assertEquals(successor, stored.get(0).getUserId());
        assertEquals("Alice", stored.get(0).getName());
    }

    private String renewedTo(PCUser user) {
        try {
            return server.key(user.getUserId()).optString("renewed_to", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A key saved with the default password and registered, whose expiry is ten days away. */
    private PCUser expiringKey(String name) throws Exception {
        PayControlApplication.getInstance().initialisePCSDK();
        JSONObject key = server.issueKey("bank1", name, 0, false);
        JSONObject json = new JSONObject(key.getString("key_json"));
        json.put("expiration_timestamp", String.valueOf(System.currentTimeMillis() / 1000 + 10 * 24 * 3600));
        PCUser user = PCUsersManager.importUser(json.toString());
        CompletableFuture<Void> done = new CompletableFuture<>();
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { done.complete(null); }
            public void error(SdkError e) { done.completeExceptionally(new AssertionError(e)); }
        });
        await(done);
        assertEquals(0, PCUsersManager.storeUser(user, name, "11111111"));
        SharedData.getInstance().addProtectionMethod(new ProtectionMethod(name, ProtectionMethod.Type.DefaultPassword, null));
        assertEquals(0, PCUsersManager.submitPassword(user, "11111111"));
        CompletableFuture<Void> registered = new CompletableFuture<>();
        PCUsersManager.registerUser(user, "push-token-1", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
            public void success() { registered.complete(null); }
            public void error(SdkError e) { registered.completeExceptionally(new AssertionError(e)); }
        });
        await(registered);
        user.free();
        return user;
    }

    private static View view(Activity activity, String id) {
        View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        return view != null && view.isShown() ? view : null;
    }
}
