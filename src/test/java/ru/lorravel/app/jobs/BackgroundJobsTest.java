/*
 * Runs the app under Robolectric against local KYC and signing servers to check its background
 * work. A KYC status push over FCM must post a notification that opens the key list's KYC panel.
 * Confirming a transaction with a key close to expiry must renew the key at the server and replace
 * it on the device. Each test starts from setUp's fresh host. kycSession opens a KYC session
 * through the SDK's callback API, made blocking by kycCall, before the push that names the session
 * is delivered.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import stubs.kyc.KycServer;
import stubs.signing.SigningServer;
import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/** KYC status pushes and expiring-key renewal, against the KYC and signing server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Taken from AppHost after setup; issues keys, adds transactions and reads back their
     * server-side state.
     */
    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        // Must come before any key, server or SDK call in a test; tearDown undoes it with
        // AppHost.tearDown.
        AppHost.setUpWithOwnStandIns();
        server = AppHost.signing();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /**
     * A KYC session started at the KYC server stand-in, as the KYC screen starts it, with its selfie
     * uploaded when asked (the stand-in reads it: OCR success); returns its id.
     */
    private String kycSession(boolean withItsSelfie) throws Exception {
        // The KYC server requires a single PHOTO_SELFIE source and takes its issuer from the
        // signing server.
        KycServer kyc = new KycServer(Arrays.asList("PHOTO_SELFIE"), KycServer.signingIssuer(server));
        kyc.start(0);
        // The SDK is initialised before the first KYCManager call below.
        PayControlApplication.getInstance().initialisePCSDK();
        KYCSession session = kycCall(callback -> KYCManager.startSession(kyc.qrPayload("bank"), "fcm-token-1", DeviceType.Firebase, callback));
        // Without the selfie, the session keeps the status the first test expects, created; with
        // it, the server reports OCR success, as the second test asserts.
        if (withItsSelfie) {
            kycCall(callback -> KYCManager.getRequiredSources(session, callback));
            ByteArrayOutputStream selfie = new ByteArrayOutputStream();
            // A blank 64x48 RGB image, encoded as JPEG, supplies the selfie bytes.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", selfie);
            kycCall(callback -> KYCManager.uploadMedia(session, selfie.toByteArray(), ".jpg", KYCSession.MediaSourceType.PHOTO_SELFIE, callback));
        }
        return session.getSessionId();
    }

    /** The session that the KYC call answers with, once it answers. */
    private static KYCSession kycCall(Consumer<KYCManager.SessionCallback> call) throws Exception {
        // Adapts the SDK's callback to a future: success completes it with the session, and a KYC
        // error becomes an AssertionError carrying that error, so await fails the test instead of
        // hanging on it.
        CompletableFuture<KYCSession> done = new CompletableFuture<>();
        call.accept(new KYCManager.SessionCallback() {
            public void success(KYCSession session) { done.complete(session); }
            public void error(KYCError e) { done.completeExceptionally(new AssertionError(e)); }
        });
        return await(done);
    }

    @Test
    public void fcmPushAboutAKycSessionNotifiesItsStatus() throws Exception {
        String userId = PushJobsTest.addKey("Salary card");
        server.addTransaction(userId, "Pay 100 RUB to Shop", null, null);
        // A transaction push comes first, so the KYC notification has to appear next to an
        // existing one rather than replace it.
        AppHost.fcm(Map.of("type", "payconfirm", "userid", userId));
        AppHost.notification(100, null); // a transaction's notification is still shown
        String sessionId = kycSession(false);

        AppHost.fcm(Map.of("type", "pc_kyc_status_v1", "session_id", sessionId));

        Application app = RuntimeEnvironment.getApplication();
        // Title and text are compared with the app's string resources rather than literals; a
        // session with nothing uploaded reads as created.
        Notification shown = AppHost.notification(300, sessionId);
        assertEquals(app.getString(R.string.common_title_online_registration), String.valueOf(shadowOf(shown).getContentTitle()));
        assertEquals(app.getString(R.string.common_label_kyc_session_status_created), String.valueOf(shadowOf(shown).getContentText()));

        AppHost.tap(shown); // the tap starts the app on the key list with the session's panel
        AppHost.waitFor(R.id.layout_kyc_session, 1);
    }

    /** The status push tapped while the app is in the background: the key list's KYC panel shows the status and its button. */
    @Test
    public void kycStatusNotificationTappedFromTheBackgroundShowsTheStatusAndItsButton() throws Exception {
        PushJobsTest.addKey("Salary card");
        String sessionId = kycSession(true);
        // With no link, the launcher activity opens.
        AppHost.launch(null);
        // Waiting for the open button ensures the KYC panel is on screen before the app goes to
        // the background.
        AppHost.waitFor(R.id.button_open_kyc_session, 1);
        AppHost.background(1000);
        AppHost.fcm(Map.of("type", "pc_kyc_status_v1", "session_id", sessionId));

        AppHost.tap(AppHost.notification(300, sessionId));
        Activity main = AppHost.settle(1000);
        assertEquals(main.getString(R.string.common_label_kyc_session_status_ocr_success), AppHost.text(main, R.id.label_kyc_session_status));
        assertEquals(main.getString(R.string.common_action_show), AppHost.text(main, R.id.button_open_kyc_session));
        // Exactly one button: tapping the notification must not add a second panel to the list.
        assertEquals(1, AppHost.views(main, R.id.button_open_kyc_session).size());
    }

    @Test
    public void confirmingWithAnExpiringKeyRenewsItAtTheServerAndOnTheDevice() throws Exception {
        PCUser user = expiringKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        AppHost.view(AppHost.waitFor(R.id.button_open_transactions, 1), R.id.button_open_transactions).performClick();
        AppHost.view(AppHost.waitFor(R.id.button_confirm, 1), R.id.button_confirm).performClick();
        // The wait ends only when the server names a successor and the device stores a user with
        // that id, so the assertions below do not race the renewal.
        AppHost.settleUntil(a -> renewedTo(user) != null && PCUsersManager.getAllUsers().stream().anyMatch(u -> u.getUserId().equals(renewedTo(user))));

        assertEquals("confirmed", server.transaction(user.getUserId(), id).getString("status"));
        String successor = renewedTo(user);
        assertNotNull(successor);
        assertTrue(server.key(successor).has("public_key"));
        List<PCUser> stored = PCUsersManager.getAllUsers();
        // One stored key: the old one is gone, and its successor keeps the name Alice.
        assertEquals(1, stored.size());
        assertEquals(successor, stored.get(0).getUserId());
        assertEquals("Alice", stored.get(0).getName());
    }

    /**
     * Gives null both when the server has no renewed_to for the key and when the lookup throws, so
     * the settleUntil predicate can poll without throwing.
     */
    private String renewedTo(PCUser user) {
        try {
            return server.key(user.getUserId()).optString("renewed_to", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A key saved with the default password and registered, whose expiry is ten days away. */
    private PCUser expiringKey(String name) throws Exception {
        JSONObject key = server.issueKey("bank1", name, 0, false);
        JSONObject json = new JSONObject(key.getString("key_json"));
        // Expiry is now plus 10 * 24 * 3600 = 864000 seconds, stored as a string and written back
        // into key_json before the key is stored, so the device sees the short expiry.
        json.put("expiration_timestamp", String.valueOf(System.currentTimeMillis() / 1000 + 10 * 24 * 3600));
        return AppHost.storedKey(key.put("key_json", json.toString()), name, PayControlApplication.DEFAULT_PASSWORD,
                new ProtectionMethod(name, ProtectionMethod.Type.DefaultPassword, null), true);
    }
}
