package ru.lorravel.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.services.PushFcmIntentService;
import ru.lorravel.app.utils.pushes.NotificationsManager;
import stubs.keystore.DeviceKeyStore;
import stubs.kyc.KycServer;
import stubs.push.PushServer;
import stubs.signing.AndroidHttp;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: what a device would do that Robolectric leaves out, then the
 * manifest's activities started, paused, stopped, given their results and finished the way the system
 * does it. Used by the start (AppStart) and by tests that drive a job past the first screen.
 */
public final class AppHost {
    /** The longest wait for a screen to be ready: slow machines take many times longer than this one. */
    public static final long WAIT = 60_000;

    /** The task's activities that the host started, oldest first. */
    private static final List<Started> sStarted = new ArrayList<>();
    /** Intents for other apps (camera, e-mail, browser) that the app started, oldest first. */
    private static final List<Intent> sOthers = new ArrayList<>();
    private static boolean sInBackground;

    private static SigningServer sSigning;
    private static PushServer sPush;

    private AppHost() {
    }

    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /** The activity that started this one for a result, else null. */
        final Activity caller;
        boolean ended;

        Started(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    /**
     * What a device and its servers give the app and Robolectric doesn't: a new process's lifecycle,
     * the device keystore, Android's HTTP behaviour, the manifest's content providers, and the
     * stand-in servers on this machine (the signing server on its state folder and port,
     * -Dsigning.state / -Dsigning.port; the push server at the manifest's address; the KYC server on
     * -Dkyc.port, else 8491, unless another process serves it).
     */
    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tearDown();
        sStarted.clear();
        sOthers.clear();
        sInBackground = false;
        newProcess();
        DeviceKeyStore.install();
        AndroidHttp.install();
        sSigning = SigningServer.fromSettings();
        sSigning.start();
        startPushServer(app);
        try {
            new KycServer(Arrays.asList(System.getProperty("kyc.sources", "PHOTO_SELFIE,PHOTO_PASSPORT_PAGES_2_3").split(",")),
                    KycServer.signingIssuer(sSigning)).start(Integer.getInteger("kyc.port", 8491));
        } catch (BindException served) {
            // the KYC stand-in that printed the session's QR code serves it
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * setUp with stand-ins of the test's own: the signing and KYC servers on free ports and the
     * signing server on a new state folder, whatever other runs on this machine serve.
     */
    public static void setUpWithOwnStandIns() throws Exception {
        System.setProperty("signing.port", "0");
        System.setProperty("kyc.port", "0");
        System.setProperty("signing.state", java.nio.file.Files.createTempDirectory("signing").toString());
        setUp();
    }

    /**
     * Robolectric keeps the statics of the libraries and the app from one test to the next: as in a
     * new process, ProcessLifecycleOwner counts no started activity and has no observer but the app, and the
     * app's singletons that hold its state or context are made anew (no transaction, error, visible
     * activity or SDK instance in hand).
     */
    private static void newProcess() throws Exception {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        observers.setAccessible(true);
        List<LifecycleObserver> stale = new ArrayList<>();
        for (Object observer : (Iterable<?>) observers.get(registry)) {
            Object key = ((Map.Entry<?, ?>) observer).getKey();
            if (key != RuntimeEnvironment.getApplication()) stale.add((LifecycleObserver) key);
        }
        stale.forEach(registry::removeObserver); // earlier tests' apps and SDKs; this one's app stays
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) registry.setCurrentState(Lifecycle.State.CREATED);
        set(SharedData.class, "instance", null);
        set(NotificationsManager.class, "sInstance", null);
        set(PayControlSdk.class, "instance", null);
        set(MainActivity.class, "sInstance", null);
        set(PayControlApplication.class, "sCurrentlyVisibleActivity", null);
    }

    /**
     * The test's process ends as a process's death ends it: its activities are destroyed (their
     * observers with them), and the threads that its app left at work, the executors' too, finish
     * (10 s at most), their callbacks running in it, not in the next test's. Tests call it last;
     * setUp calls it for a test before that did not.
     */
    public static void tearDown() throws InterruptedException {
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            if (sStarted.get(i).ended) continue;
            sStarted.get(i).ended = true;
            try {
                down(sStarted.get(i).controller, Lifecycle.State.DESTROYED);
            } catch (RuntimeException endOfProcess) {
                // what the app does wrong as it ends is its own
            }
        }
        long start = System.currentTimeMillis();
        // quiet three times running: a callback that the main looper runs may wake a waiting thread
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() - start < 10_000; Thread.sleep(20)) {
            idleQuietly();
            quiet = appAtWork(System.currentTimeMillis() - start < 2_000) ? 0 : quiet + 1;
        }
        sOlderThreads.clear();
        sOlderThreads.addAll(Thread.getAllStackTraces().keySet());
    }

    /** The threads that ran when the test started: a library's own, not its process's. */
    private static final Set<Thread> sOlderThreads = new HashSet<>();
    /** The app's and its SDKs' code. */
    private static final Pattern APP_CODE = Pattern.compile(
            "ru\\.lorravel\\.|tech\\.brisavik\\.|com\\.elvevan\\.|com\\.zenmebex\\.|app\\.|liveness\\.|sdk\\.liveness\\.|selfie\\.");
    /** A network call in flight. */
    private static final Pattern NETWORK = Pattern.compile("java\\.net\\.|sun\\.net\\.|jdk\\.internal\\.net\\.|okhttp3\\.internal\\.connection\\.RealCall");

    /**
     * Whether a thread that the test started runs the app's code: at work, waiting for a network
     * call, or (when asked) sleeping. One that waits for anything else waits for good, as a process
     * that ends leaves it; one that sleeps on is a library's periodic loop; an idle pool's thread
     * waits in the JDK's code alone.
     */
    private static boolean appAtWork(boolean sleeping) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || sOlderThreads.contains(thread.getKey())) continue;
            StackTraceElement[] stack = thread.getValue();
            boolean app = false;
            boolean network = false;
            for (StackTraceElement frame : stack) {
                app |= APP_CODE.matcher(frame.getClassName()).lookingAt();
                network |= NETWORK.matcher(frame.getClassName()).lookingAt();
            }
            Thread.State state = thread.getKey().getState();
            boolean asleep = state == Thread.State.TIMED_WAITING && stack.length > 0 && "sleep".equals(stack[0].getMethodName());
            if (app && (network || (asleep ? sleeping : state != Thread.State.WAITING))) return true;
        }
        return false;
    }

    private static void idleQuietly() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException earlierProcess) {
            // what the earlier test's app did wrong in the end is its own
        }
    }

    /** Sets the owner's field, or the class's static field. */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** As on a device: the app runs in its main process, where WorkManager runs the push SDK's workers (at once). */
    public static void runWorkersInTheAppProcess() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.processName = app.getPackageName();
        androidx.work.Configuration configuration = new androidx.work.Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(app, configuration,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(Runnable::run), true));
    }

    /** Runs the main looper until the SDK's call has answered (30 s at most), and gives its result. */
    public static <T> T await(CompletableFuture<T> result) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    /** The signing server stand-in that setUp started. */
    public static SigningServer signing() {
        return sSigning;
    }

    /** The push server stand-in that setUp started, at the address the push SDK is given. */
    public static PushServer push() {
        return sPush;
    }

    private static void startPushServer(Application app) throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        try {
            sPush = new PushServer(Uri.parse(meta.getString("com.pushserver.android.serverUrl")).getPort());
        } catch (BindException taken) {
            sPush = new PushServer(0);
            meta.putString("com.pushserver.android.serverUrl", sPush.url());
        }
        sPush.start();
    }

    /**
     * A key that the signing stand-in issued (its issue-key answer, which a test may change), activated
     * and stored under the name and password with the protection method, as registration leaves it;
     * registered with the server (public key, push id) when asked; then locked, as after the SDK's
     * timeout. The SDK is started as the app starts it.
     */
    public static PCUser storedKey(JSONObject issued, String name, String password, ProtectionMethod method, boolean register) throws Exception {
        PayControlApplication.getInstance().initialisePCSDK();
        PCUser user = PCUsersManager.importUser(issued.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        PCUsersManager.activateUser(user, issued.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(new AssertionError(e)); }
        });
        await(activated);
        if (user.isAutoLockEnabled()) { // a password kept online, as the app sets it
            CompletableFuture<Void> stored = new CompletableFuture<>();
            PCUsersManager.setPassword(user, name, password, new SimpleCallback() {
                public void success() { stored.complete(null); }
                public void error(SdkError e) { stored.completeExceptionally(new AssertionError(e)); }
            });
            await(stored);
        } else if (PCUsersManager.storeUser(user, name, password) != 0) {
            throw new AssertionError("The key was not stored");
        }
        SharedData.getInstance().addProtectionMethod(method);
        if (register) {
            CompletableFuture<Void> unlocked = new CompletableFuture<>();
            PCUsersManager.submitPasswordForUser(user, password, new BasicCallback() {
                public void success() { unlocked.complete(null); }
                public void error(SdkError e) { unlocked.completeExceptionally(new AssertionError(e)); }
            });
            await(unlocked);
            CompletableFuture<Void> registered = new CompletableFuture<>();
            PCUsersManager.registerUser(user, "push-token-1", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
                public void success() { registered.complete(null); }
                public void error(SdkError e) { registered.completeExceptionally(new AssertionError(e)); }
            });
            await(registered);
        }
        user.free();
        return user;
    }

    /** Starts the launcher activity, or the activity that takes a VIEW intent for the link. */
    public static Activity launch(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
        if (info == null) {
            throw new IllegalStateException("No activity of the manifest takes " + intent);
        }
        // as the launcher or the browser hands it to the system: a new task, the component resolved
        start(intent.setComponent(new ComponentName(app, info.activityInfo.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return top();
    }

    /**
     * Starts what the intent names as the system does: the task brought to the front for its root's
     * intent, a singleTop activity on top given the intent, the activities above an instance cleared
     * for FLAG_ACTIVITY_CLEAR_TOP, else a new activity over the top one, which is paused and stopped.
     */
    private static void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("No activity of the manifest takes " + intent);
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        boolean singleTop = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            List<Started> alive = alive();
            int instance = -1;
            for (int i = 0; i < alive.size(); i++) {
                if (alive.get(i).controller.get().getClass() == type) instance = i;
            }
            if (instance >= 0) {
                // those above it end, and it too unless it takes the intent itself
                for (Started ending : alive.subList(singleTop ? instance + 1 : instance, alive.size())) ending.controller.get().finish();
            }
            endFinished();
        }
        sInBackground = false; // an activity started brings the app to the front
        Started top = current();
        if (top != null && singleTop && top.controller.get().getClass() == type) {
            if (state(top.controller.get()) == Lifecycle.State.CREATED) top.controller.restart();
            top.controller.newIntent(intent);
            up(top.controller);
            return;
        }
        if (top != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && sameFilter(alive().get(0).intent, intent)) {
            up(top.controller);
            return; // the task is brought to the front as it is
        }
        Activity caller = top != null && requestCode(intent) >= 0 ? top.controller.get() : null;
        if (top != null) down(top.controller, Lifecycle.State.STARTED);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(new Started(controller, intent, caller));
        if (top != null) down(top.controller, Lifecycle.State.CREATED);
    }

    private static boolean sameFilter(Intent root, Intent intent) {
        return root.getComponent() != null && root.getComponent().equals(intent.getComponent())
                && new Intent(root).setPackage(null).filterEquals(new Intent(intent).setPackage(null));
    }

    /** The request code that the intent was started with (-1 when not for a result). */
    private static int requestCode(Intent intent) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method find = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            find.setAccessible(true);
            Object found = find.invoke(instrumentation, intent);
            Field code = found.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(found);
        } catch (Exception notStarted) {
            return -1;
        }
    }

    /**
     * Runs the main looper, with the clock following real time, for the given time; the activities
     * the app starts on the way are started, and those that finish are ended, their results handed to
     * the activities that started them for one. Returns the activity on top.
     */
    public static Activity settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            startStarted();
            endFinished();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    private static void startStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        for (Intent next : started) {
            String target = next.getComponent() != null ? next.getComponent().getPackageName() : next.getPackage();
            if (app.getPackageName().equals(target)) {
                start(next);
            } else {
                sOthers.add(next);
                // the other app's screen covers the app's (a permission request is a dialog over it)
                Started top = current();
                if (top != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    down(top.controller, Lifecycle.State.CREATED);
                }
            }
        }
    }

    /**
     * Ends the activities that finished as the system ends them: paused; the activity now on top
     * started again, given the result if it asked for one, and resumed; then stopped and destroyed.
     */
    private static void endFinished() {
        for (Started started : new ArrayList<>(sStarted)) {
            Activity activity = started.controller.get();
            if (started.ended || !activity.isFinishing() && !activity.isDestroyed()) continue;
            started.ended = true;
            down(started.controller, Lifecycle.State.STARTED);
            Started top = current();
            if (top != null && !sInBackground && state(top.controller.get()) == Lifecycle.State.CREATED) top.controller.restart();
            if (started.caller != null && !started.caller.isDestroyed()) {
                shadowOf(started.caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (top != null && !sInBackground) up(top.controller);
            down(started.controller, Lifecycle.State.DESTROYED);
        }
    }

    private static Lifecycle.State state(Activity activity) {
        if (activity instanceof LifecycleOwner) return ((LifecycleOwner) activity).getLifecycle().getCurrentState();
        // a plain activity, as the system marks it
        try {
            if (activity.isDestroyed()) return Lifecycle.State.DESTROYED;
            if (flag(activity, "mResumed")) return Lifecycle.State.RESUMED;
            return flag(activity, "mStopped") ? Lifecycle.State.CREATED : Lifecycle.State.STARTED;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean flag(Activity activity, String name) throws ReflectiveOperationException {
        Field field = Activity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(activity);
    }

    /** Pauses, stops or destroys the activity, step by step, down to the state. */
    private static void down(ActivityController<? extends Activity> controller, Lifecycle.State to) {
        if (state(controller.get()) == Lifecycle.State.RESUMED && to.compareTo(Lifecycle.State.RESUMED) < 0) controller.pause();
        if (state(controller.get()) == Lifecycle.State.STARTED && to.compareTo(Lifecycle.State.STARTED) < 0) controller.stop();
        if (to == Lifecycle.State.DESTROYED && state(controller.get()) != Lifecycle.State.DESTROYED) controller.destroy();
    }

    /** Restarts a stopped activity and resumes it. */
    private static void up(ActivityController<? extends Activity> controller) {
        if (state(controller.get()) == Lifecycle.State.CREATED) controller.restart();
        if (state(controller.get()) == Lifecycle.State.STARTED) controller.resume();
    }

    /** The home button: the app's activities paused and stopped, the app in the background for the time given (a second at least, as ProcessLifecycleOwner waits before it reports the stop). */
    public static void background(long millis) throws Exception {
        sInBackground = true;
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            if (!sStarted.get(i).ended) down(sStarted.get(i).controller, Lifecycle.State.CREATED);
        }
        settle(Math.max(millis, 1000));
    }

    /** The app brought back from the background (its icon or the recent apps): the activity on top restarted and resumed. */
    public static Activity foreground() throws Exception {
        sInBackground = false;
        Started top = current();
        if (top != null) up(top.controller);
        return settle(500);
    }

    /** The activities started and not ended yet, oldest first. */
    private static List<Started> alive() {
        List<Started> alive = new ArrayList<>();
        for (Started started : sStarted) {
            if (!started.ended) alive.add(started);
        }
        return alive;
    }

    /** The newest activity that is not ended (it may be finishing). */
    private static Started current() {
        List<Started> alive = alive();
        return alive.isEmpty() ? null : alive.get(alive.size() - 1);
    }

    /** The newest activity that is not finishing, or null when the app shows none. */
    public static Activity top() {
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            Activity activity = sStarted.get(i).controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return sStarted.isEmpty() ? null : sStarted.get(sStarted.size() - 1).controller.get();
    }

    /**
     * The other app that the activity started (camera, picker, e-mail) comes back: the activity is
     * started again, given that app's result and resumed, as the system does. Returns the activity on top.
     */
    public static Activity backFromOtherApp(Activity activity, Intent started, int resultCode, Intent result) throws Exception {
        startStarted();
        for (Started entry : alive()) {
            if (entry.controller.get() != activity) continue;
            if (state(activity) == Lifecycle.State.CREATED) entry.controller.restart();
            shadowOf(activity).receiveResult(started, resultCode, result);
            up(entry.controller);
        }
        return settle(300);
    }

    /** Intents that the app started for other apps (camera, e-mail, browser), oldest first. */
    public static List<Intent> othersStarted() {
        return sOthers;
    }

    /** What the test waits for; it may throw (a server asked). */
    public interface Ready {
        boolean test(Activity top) throws Exception;
    }

    /**
     * Settles until the activity on top is ready as the test says (slow machines take longer than
     * fixed waits), and returns it; fails showing the screen after WAIT.
     */
    public static Activity settleUntil(Ready ready) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        Activity top = settle(100);
        while (!ready.test(top)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out on\n" + (top == null ? "no activity" : screen(top)));
            }
            top = settle(100);
        }
        return top;
    }

    /** Settles until the top activity shows at least that many visible views with the id, and returns it. */
    public static Activity waitFor(int id, int count) throws Exception {
        return settleUntil(top -> top != null && views(top, id).size() >= count);
    }

    /** A push from FCM, handed to the app's messaging service as Firebase hands it. */
    public static void fcm(Map<String, String> data) {
        Robolectric.buildService(PushFcmIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    /** The notification shown with the id (and tag, unless null), once shown. */
    public static Notification notification(int id, String tag) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
                if (shown.getId() == id && (tag == null || tag.equals(shown.getTag()))) return shown.getNotification();
            }
        }
        throw new AssertionError("No notification " + id);
    }

    /**
     * The user taps the notification: its content intent is sent as the system sends it (an activity
     * started, also when the app shows none, or a broadcast). Returns the activity on top then.
     */
    public static Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return settle(1000);
    }

    /** Types on the PIN pad shown on top of the activity, as the user does (a full PIN submits itself on some screens). */
    public static void typePin(Activity activity, String pin) {
        int[] keys = {R.id.tvZero, R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour, R.id.tvFive, R.id.tvSix, R.id.tvSeven, R.id.tvEight, R.id.tvNine};
        for (char digit : pin.toCharArray()) {
            view(activity, keys[digit - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment shown in the activity's fragment container. */
    public static Fragment fragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The fingerprint prompt shown over the activity, else null. */
    public static Fragment fingerprintPrompt(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
    }

    /** Answers the fingerprint prompt as the user does: a touch, or its "no thanks" button. */
    public static void answerFingerprint(Activity activity, boolean touch) throws Exception {
        Fragment prompt = fingerprintPrompt(activity);
        if (touch) {
            Field field = prompt.getClass().getDeclaredField("mViewModel");
            field.setAccessible(true);
            Object model = field.get(prompt);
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
        settle(1000);
    }

    /**
     * The visible views of the activity's window, and of each dialog shown over it, one a line,
     * with their ids and texts.
     */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        for (View root : roots(activity)) {
            out.append(root == activity.getWindow().getDecorView() ? "" : "Dialog\n");
            describe(root, 1, out);
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(" \"").append(text.getText()).append('"');
            }
            if (view instanceof EditText && text.getHint() != null) {
                out.append(" hint \"").append(text.getHint()).append('"');
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** The activity's window, then each dialog and the popup menu shown over it. */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView().getRootView());
        return roots;
    }

    /**
     * Clicks the shown view with the text, in a popup menu or dialog over the activity or its window;
     * a text in a list's row that takes no click of its own clicks the row, as a tap does.
     */
    public static void click(Activity activity, int text) {
        List<View> roots = roots(activity);
        ArrayList<View> found = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            roots.get(i).findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        for (View view : found) {
            if (view.isShown()) {
                for (View row = view; !view.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
                    if (row.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) row.getParent();
                        int position = list.getPositionForView(row);
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        return;
                    }
                }
                view.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing shown reads \"" + activity.getString(text) + "\"\n" + screen(activity));
    }

    /** The visible views with the id, in the activity's window and the dialogs over it, in the order they are drawn. */
    public static List<View> views(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) {
            find(root, id, found);
        }
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** The visible view with the id that is drawn last: on a stack of screens, the one on top. */
    public static View view(Activity activity, int id) {
        List<View> found = views(activity, id);
        if (found.isEmpty()) throw new AssertionError("No view " + activity.getResources().getResourceEntryName(id) + " on " + screen(activity));
        return found.get(found.size() - 1);
    }

    /** The text of that view. */
    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
