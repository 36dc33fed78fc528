package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.elvevan.android.push_lite.PushController;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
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
import ru.lorravel.app.services.PushFcmIntentService;
import ru.lorravel.app.services.PushHcmIntentService;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.SdkError;

/** J8, J22 and J23: pushes about new transactions and operations, confirming from the notification, push ids and themes. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        System.setProperty("signing.port", "0"); // another worktree's run may hold the saved port
        AppHost.runWorkersInTheAppProcess();
        AppHost.setUp();
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** A key added with the default password, as registration stores it. */
    static String addKey(String keyName) throws Exception {
        PayControlApplication.getInstance().initialisePCSDK();
        JSONObject key = AppHost.signing().issueKey("demo", "Demo user", 0, false);
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        assertEquals(0, PCUsersManager.activateWithCode(user, key.getString("activation_code")));
        assertEquals(0, PCUsersManager.storeUser(user, keyName, "11111111"));
        SharedData.getInstance().addProtectionMethod(new ProtectionMethod(keyName, ProtectionMethod.Type.DefaultPassword, null));
        assertEquals(0, PCUsersManager.submitPassword(user, "11111111"));
        CompletableFuture<SdkError> registered = new CompletableFuture<>();
        PCUsersManager.registerUser(user, "{}", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
            public void success() { registered.complete(null); }
            public void error(SdkError e) { registered.complete(e); }
        });
        assertEquals(null, await(registered));
        PayControlSdk.clearCache(); // a later process holds no unlocked key
        return key.getString("user_id");
    }

    private Notification notification(int id) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
                if (n.getId() == id) return n.getNotification();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private Notification deliverFcm(Map<String, String> data, int id) throws Exception {
        Robolectric.buildService(PushFcmIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        return notification(id);
    }

    private String text(Notification notification) {
        return String.valueOf(shadowOf(notification).getContentText());
    }

    @Test
    public void fcmPushAboutATransactionShowsItWithConfirmAndDeclineActions() throws Exception {
        String userId = addKey("Salary card");
        AppHost.signing().addTransaction(userId, "Pay 100 RUB to Shop", null, null);

        Notification notification = deliverFcm(Map.of("type", "payconfirm", "userid", userId), 100);

        assertTrue(text(notification), text(notification).contains("Pay 100 RUB to Shop"));
        assertEquals(2, notification.actions.length);
    }

    @Test
    public void confirmFromTheNotificationConfirmsOnTheServerAndATapClearsTheResult() throws Exception {
        String userId = addKey("Salary card");
        String txId = AppHost.signing().addTransaction(userId, "Pay 100 RUB to Shop", null, null);
        Notification notification = deliverFcm(Map.of("type", "payconfirm", "userid", userId), 100);

        notification.actions[0].actionIntent.send();

        String confirmed = RuntimeEnvironment.getApplication().getString(R.string.notification_message_transaction_confirmed);
        Notification done = notification(100);
        for (int i = 0; i < 200 && !confirmed.equals(text(done)); i++) {
            Thread.sleep(50);
            done = notification(100);
        }
        assertEquals(confirmed, text(done));
        assertEquals("confirmed", AppHost.signing().transaction(userId, txId).getString("status"));
        done.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(userId, 100));
    }

    @Test
    public void newFcmTokenRegistersWithThePushServerAndTheKeysGetItsAddress() throws Exception {
        String userId = addKey("Salary card");
        AppHost.launch(null);
        AppHost.settle(3000);

        Robolectric.buildService(PushFcmIntentService.class).create().get().onNewToken("fcm-token-1");

        for (int i = 0; i < 200 && !AppHost.signing().key(userId).toString().contains("Edna"); i++) {
            AppHost.settle(50);
        }
        String address = PushController.getInstance(RuntimeEnvironment.getApplication()).getDeviceAddress();
        assertNotNull(address);
        assertEquals(address, SharedData.getInstance().getEdnaPushToken());
        JSONObject pushAddress = AppHost.signing().key(userId).getJSONObject("push_address");
        assertEquals("Edna", pushAddress.getString("device_type"));
        assertEquals(address, new JSONObject(pushAddress.getString("device_push_id")).getString("deviceAddress"));
        // the key's system theme, from themes/v52/<systemId> of the key's server
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes/demo/theme.json").isFile());
    }

    @Test
    public void hmsPushAboutAnOperationShowsItsDescription() throws Exception {
        String userId = addKey("Salary card");
        AppHost.signing().addOperation(userId, "Salary payments for May", List.of("Pay 10 RUB to Bob", "Pay 20 RUB to Eve"));

        Robolectric.buildService(PushHcmIntentService.class).create().get()
                .onMessageReceived(new com.huawei.hms.push.RemoteMessage(Map.of("type", "PayControl_v2", "userid", userId)));

        Notification notification = notification(200);
        assertTrue(text(notification), text(notification).contains("Salary payments for May"));
    }
}
