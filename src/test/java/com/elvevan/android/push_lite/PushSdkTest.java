/*
 * Runs the push SDK against a local PushServer under Robolectric: FCM token, registration,
 * notification, message sync and read receipts. setUp writes the server's address into the app's
 * manifest meta-data, rebuilds the SDK's dependency graph and sets a WorkManager whose workers run
 * at once, and builds the FCM service whose callbacks the tests call directly. Each test then
 * polls with idleUntil, running the main looper, until the server's records or the app's
 * broadcasts show the step done.
 */
package com.elvevan.android.push_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.elvevan.android.push_lite.di.DaggerInjector;
import com.elvevan.android.push_lite.fcm.FcmPushService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
    private Application app;
    private PushServer server;
    private FcmPushService fcm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started before its url() is written into the meta-data under the server
        // URL key.
        server = new PushServer(0);
        server.start();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("com.pushserver.android.serverUrl", server.url());
        // Android names the main process after the package; Robolectric leaves it null
        info.processName = app.getApplicationInfo().processName = app.getPackageName();
        // The SDK's graph and WorkManager are process-wide: each test starts them anew on its app
        for (String component : new String[] {"libComponent", "pushComponent"}) {
            // Static fields, so set takes null as the target; a renamed field makes
            // getDeclaredField throw and setUp fail.
            java.lang.reflect.Field field = DaggerInjector.class.getDeclaredField(component);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Runnable::run for both executors runs each task on the submitting thread, so work begun
        // during a main-looper idle finishes within it.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // get() without create(), so onCreate is not run; the tests call only onNewToken and
        // onMessageReceived on it.
        fcm = Robolectric.buildService(FcmPushService.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PushServer.Device register() {
        PushController.getInstance(app).init();
        fcm.onNewToken("fcm-token-1");
        // Registration counts as done once the controller holds a device address; the server's
        // record is then found by the device uid.
        idleUntil(() -> PushController.getInstance(app).getDeviceAddress() != null);
        return server.device(PushController.getInstance(app).getDeviceUid());
    }

    /** Runs the main looper (WorkManager starts workers there) until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each round; 1000 rounds of idle plus a 10 ms sleep give
        // at least 10 s before the final assertion fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<Intent> broadcasts(String name) {
        String action = PushBroadcastReceiver.Companion.action(app.getPackageName(), name);
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    private Notification deliver(Map<String, String> push) {
        fcm.onMessageReceived(new RemoteMessage.Builder("device@fcm").setData(push).build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits for any notification and returns the first, which is the new one only while no
        // other is shown.
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void registersTheDeviceWithItsToken() {
        PushServer.Device device = register();

        assertNotNull(device);
        // The server stores the push address as JSON keyed by gcm, holding the token given to
        // onNewToken.
        assertEquals("{\"gcm\":\"fcm-token-1\"}", device.pushAddress);
        assertEquals(device.address, PushController.getInstance(app).getDeviceAddress());
        assertEquals(device.address, broadcasts(PushBroadcastReceiver.DEVICE_ADDRESS_UPDATED).get(0)
                .getStringExtra(PushBroadcastReceiver.EXTRA_VALUE));
    }

    @Test
    public void noTokenRegistersNoAddress() {
        PushController.getInstance(app).init();
        // Without onNewToken there is nothing to register: after one idle the server knows no
        // device for the uid and no address is held.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(server.device(PushController.getInstance(app).getDeviceUid()));
        assertNull(PushController.getInstance(app).getDeviceAddress());
    }

    @Test
    public void unreachableServerFailsRegistration() {
        server.stop();

        // No init() call: the test expects onNewToken alone to start a registration whose failure
        // is broadcast.
        fcm.onNewToken("fcm-token-1");

        idleUntil(() -> !broadcasts(PushBroadcastReceiver.DEVICE_ADDRESS_UPDATE_FAILED).isEmpty());
        assertEquals(null, PushController.getInstance(app).getDeviceAddress());
    }

    @Test
    public void pushFromTheServerRaisesANotification() {
        PushServer.Device device = register();
        Map<String, String> push = server.send(device.address, "Payment", "Confirm the payment", "app://pay");

        Notification notification = deliver(push);

        assertEquals("Payment", shadowOf(notification).getContentTitle().toString());
        assertEquals("Confirm the payment", shadowOf(notification).getContentText().toString());
        // The server's record of the message turns pushReceived once the app reports the delivery,
        // with gcm as the library.
        idleUntil(() -> server.message(push.get("serverMessageId")).pushReceived);
        assertEquals("gcm", server.message(push.get("serverMessageId")).pushLib);
    }

    @Test
    public void syncMarksMessagesReceived() {
        PushServer.Device device = register();
        String id = server.send(device.address, "News", "Missed push", null).get("serverMessageId");

        // The message was never pushed, so only this sync request brings it to the app, which
        // broadcasts it once under SAVE_MESSAGES.
        PushController.getInstance(app).pushController.notifyMessageUpdateNeeded();

        idleUntil(() -> server.message(id).received);
        assertEquals(1, broadcasts(PushBroadcastReceiver.SAVE_MESSAGES).size());
    }

    @Test
    public void markReadReachesTheServer() {
        PushServer.Device device = register();
        String id = server.send(device.address, "News", "Read me", null).get("serverMessageId");

        PushController.getInstance(app).pushController.notifyMessageRead(id);

        idleUntil(() -> server.message(id).read);
        // The read broadcast lists each id prefixed with "primary:".
        assertEquals(List.of("primary:" + id), broadcasts(PushBroadcastReceiver.MESSAGES_READ).get(0)
                .getStringArrayListExtra(PushBroadcastReceiver.EXTRA_MESSAGES));
    }
}
