/*
 * Drives the app's push handling end to end. Keys are stored through AppHost, transactions or
 * operations are added to the signing server, and messages arrive as FCM or HMS pushes.
 * Notifications are read back from Robolectric's NotificationManager shadow. Transaction
 * notifications use id 100 with the user id as tag, and operation notifications use id 200. Their
 * actions or taps are then fired to check the server's status, the screen that opens, and which
 * notifications remain.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.elvevan.android.push_lite.PushController;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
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
import ru.lorravel.app.mvvm.views.activities.CredentialsActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.activities.OperationActivity;
import ru.lorravel.app.mvvm.views.activities.TransactionActivity;
import ru.lorravel.app.mvvm.views.fragments.MainFragment;
import ru.lorravel.app.services.PushFcmIntentService;
import ru.lorravel.app.services.PushHcmIntentService;

/** Pushes about new transactions and operations, confirming from the notification, push ids and themes, the push SDK's notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.runWorkersInTheAppProcess();
        AppHost.setUpWithOwnStandIns();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /** A key added with the default password, as registration stores it. */
    static String addKey(String keyName) throws Exception {
        // The user id returned here is what the signing server's calls and the notification tags
        // are keyed on.
        return AppHost.storedKey(AppHost.signing().issueKey("demo", "Demo user", 0, false), keyName, PayControlApplication.DEFAULT_PASSWORD,
                new ProtectionMethod(keyName, ProtectionMethod.Type.DefaultPassword, null), true).getUserId();
    }

    private String text(Notification notification) {
        // String.valueOf turns a missing content text into "null" instead of throwing, so the
        // contains and startsWith checks fail with a readable message.
        return String.valueOf(shadowOf(notification).getContentText());
    }

    @Test
    public void fcmPushAboutATransactionShowsItWithConfirmAndDeclineActions() throws Exception {
        String userId = addKey("Salary card");
        AppHost.signing().addTransaction(userId, "Pay 100 RUB to Shop", null, null);

        AppHost.fcm(Map.of("type", "payconfirm", "userid", userId));
        // Only one key exists here, so no tag is given when looking up notification id 100.
        Notification notification = AppHost.notification(100, null);

        assertTrue(text(notification), text(notification).contains("Pay 100 RUB to Shop"));
        // The two actions are Confirm at index 0 and Decline at index 1, the order the other tests
        // fire them in.
        assertEquals(2, notification.actions.length);
        // the tap starts the app on the transaction
        AppHost.tap(notification);
        Activity shown = AppHost.settleUntil(top -> top instanceof TransactionActivity && !AppHost.views(top, R.id.label_transaction_text).isEmpty());
        assertEquals("Pay 100 RUB to Shop", AppHost.text(shown, R.id.label_transaction_text));
    }

    /** The key's transaction notification, once its text reads as the string says (the result of its action). */
    private Notification shown(String userId, int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        Notification shown = AppHost.notification(100, userId);
        // The action's result replaces the notification's text later, so this polls up to 200
        // times every 50 ms (about 10 s). The loop stops on a matching prefix, but the assertion
        // below then demands the exact text.
        for (int i = 0; i < 200 && !text(shown).startsWith(expected); i++) {
            Thread.sleep(50);
            shown = AppHost.notification(100, userId);
        }
        assertEquals(expected, text(shown));
        return shown;
    }

    @Test
    public void eachNotificationsConfirmAndDeclineActOnItsOwnKeyAndATapClearsItsOwnResult() throws Exception {
        String cardA = addKey("Card A");
        String cardB = addKey("Card B");
        String txA = AppHost.signing().addTransaction(cardA, "Pay 111 RUB to Alpha shop", null, null);
        String txB = AppHost.signing().addTransaction(cardB, "Pay 222 RUB to Beta shop", null, null);
        AppHost.fcm(Map.of("type", "payconfirm", "userid", cardA));
        Notification a = AppHost.notification(100, cardA);
        AppHost.fcm(Map.of("type", "payconfirm", "userid", cardB));
        Notification b = AppHost.notification(100, cardB);

        // Confirm is fired on A's notification and Decline on B's. Each action must carry its own
        // key, so the two server statuses below must not be swapped.
        a.actions[0].actionIntent.send();
        Notification doneA = shown(cardA, R.string.notification_message_transaction_confirmed);
        b.actions[1].actionIntent.send();
        shown(cardB, R.string.notification_message_transaction_declined);

        assertEquals("confirmed", AppHost.signing().transaction(cardA, txA).getString("status"));
        assertEquals("declined", AppHost.signing().transaction(cardB, txB).getString("status"));
        // Tapping A's finished notification must cancel only the notification tagged with A's user
        // id, while B's stays shown.
        AppHost.tap(doneA);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(cardA, 100));
        assertNotNull(shadowOf(manager).getNotification(cardB, 100));
    }

    /** A locked key's Confirm goes on in the app, brought back from the background: the PIN confirms, and the key list shows once. */
    @Test
    public void aLockedKeysConfirmGoesOnInTheAppAndEndsOnOneKeyList() throws Exception {
        // Stored under "135700", the password the PIN pad makes from the digits 1357 typed later,
        // with Password protection, so the notification's Confirm can't finish on its own.
        String userId = AppHost.storedKey(AppHost.signing().issueKey("demo", "Demo user", 0x20, false), "Salary card", "135700",
                new ProtectionMethod("Salary card", ProtectionMethod.Type.Password, null), true).getUserId();
        String txId = AppHost.signing().addTransaction(userId, "Pay 100 RUB to Shop", null, null);
        AppHost.launch(null);
        AppHost.waitFor(R.id.label_user_name, 1);
        // Sends the app to the background, so going on with Confirm has to bring it back to the
        // front.
        AppHost.background(1000);
        AppHost.fcm(Map.of("type", "payconfirm", "userid", userId));
        AppHost.notification(100, userId).actions[0].actionIntent.send();

        // With a locked key, the notification's text changes to the confirm-in-app label, and its
        // first action then opens the app on the transaction.
        shown(userId, R.string.notification_label_confirm_in_app).actions[0].actionIntent.send();
        AppHost.view(AppHost.waitFor(R.id.button_confirm, 1), R.id.button_confirm).performClick();
        AppHost.typePin(AppHost.settleUntil(top -> top instanceof CredentialsActivity && !AppHost.views(top, R.id.tvOne).isEmpty()), "1357");
        // Waits on the server's status, not on a screen, because confirming after the PIN ends in
        // a server call.
        AppHost.settleUntil(top -> AppHost.signing().transaction(userId, txId).getString("status").equals("confirmed"));
        AppHost.view(AppHost.waitFor(R.id.button_finish, 1), R.id.button_finish).performClick();

        Activity main = AppHost.settleUntil(top -> top instanceof MainActivity && AppHost.fragment(top) instanceof MainFragment);
        // Counting MainFragment instances catches a key list that was added twice when the app
        // came back from the background.
        assertEquals(1, ((MainActivity) main).getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
    }

    @Test
    public void newFcmTokenRegistersWithThePushServerAndTheKeysGetItsAddress() throws Exception {
        String userId = addKey("Salary card");
        AppHost.launch(null);
        AppHost.settle(3000);

        // The service is built and onNewToken is called directly, as the system would on a fresh
        // token.
        Robolectric.buildService(PushFcmIntentService.class).create().get().onNewToken("fcm-token-1");

        // Polls with 50 ms settles, up to 200 times, until the server's key record names the push
        // SDK's device type, which shows the app sent the new address to the key's server.
        for (int i = 0; i < 200 && !AppHost.signing().key(userId).toString().contains("Edna"); i++) {
            AppHost.settle(50);
        }
        String address = PushController.getInstance(RuntimeEnvironment.getApplication()).getDeviceAddress();
        assertNotNull(address);
        assertEquals(address, SharedData.getInstance().getEdnaPushToken());
        JSONObject pushAddress = AppHost.signing().key(userId).getJSONObject("push_address");
        assertEquals("Edna", pushAddress.getString("device_type"));
        // device_push_id is itself a JSON string whose deviceAddress must equal the address the
        // push SDK reports.
        assertEquals(address, new JSONObject(pushAddress.getString("device_push_id")).getString("deviceAddress"));
        // the key's system theme, from themes/v52/<systemId> of the key's server
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes/demo/theme.json").isFile());
    }

    @Test
    public void hmsPushAboutAnOperationShowsItsDescriptionAndATapOpensIt() throws Exception {
        String userId = addKey("Salary card");
        AppHost.signing().addTransaction(userId, "Pay 100 RUB to Shop", null, null);
        AppHost.fcm(Map.of("type", "payconfirm", "userid", userId));
        AppHost.notification(100, null); // a transaction's notification is still shown
        // The operation is added while the transaction's notification is still shown, so both
        // kinds of notification exist at once.
        AppHost.signing().addOperation(userId, "Salary payments for May", List.of("Pay 10 RUB to Bob", "Pay 20 RUB to Eve"));

        // The HMS service is driven directly with a RemoteMessage of type "PayControl_v2" instead
        // of the FCM "payconfirm" type used for transactions.
        Robolectric.buildService(PushHcmIntentService.class).create().get()
                .onMessageReceived(new com.huawei.hms.push.RemoteMessage(Map.of("type", "PayControl_v2", "userid", userId)));

        // Id 200, not 100, so the operation's notification sits beside the transaction's instead
        // of replacing it.
        Notification notification = AppHost.notification(200, null);
        assertTrue(text(notification), text(notification).contains("Salary payments for May"));
        AppHost.tap(notification);
        AppHost.settleUntil(top -> top instanceof OperationActivity && AppHost.screen(top).contains("Salary payments for May"));
    }

    /** A tap on the push SDK's notification opens the app, and the SDK's handling screen hides the message. */
    @Test
    public void pushSdkNotificationTapOpensTheAppAndHidesTheMessage() throws Exception {
        // No key is stored, since only the push SDK's own message is under test.
        AppHost.launch(null);
        AppHost.settle(3000);
        Robolectric.buildService(PushFcmIntentService.class).create().get().onNewToken("fcm-token-1");
        PushController push = PushController.getInstance(RuntimeEnvironment.getApplication());
        // The device address stays null until the SDK has registered the token with its push
        // server.
        AppHost.settleUntil(top -> push.getDeviceAddress() != null);
        // The message is built in the SDK's format for that address and delivered through the FCM
        // path.
        AppHost.fcm(AppHost.push().send(push.getDeviceAddress(), "Payment", "Open me", "app://pay"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        AppHost.settleUntil(top -> !shadowOf(manager).getAllNotifications().isEmpty());

        // tap returns the activity on top after the notification's intent has run.
        Activity top = AppHost.tap(shadowOf(manager).getAllNotifications().get(0));

        assertTrue(top instanceof MainActivity);
        // Waits until no notification is left, which shows the SDK's handling screen cancelled the
        // message.
        AppHost.settleUntil(shown -> shadowOf(manager).getAllNotifications().isEmpty());
    }
}
