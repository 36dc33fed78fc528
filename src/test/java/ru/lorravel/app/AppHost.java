package ru.lorravel.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.keystore.DeviceKeyStore;
import stubs.kyc.KycServer;
import stubs.push.PushServer;
import stubs.signing.AndroidHttp;
import stubs.signing.SigningServer;
import tech.brisavik.kyc.KYC;
import tech.brisavik.kyc.PCSDKCore;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: what a device would do that Robolectric leaves out, then the
 * manifest's activities started the way the system starts them. Used by the start (AppStart) and by
 * tests that drive a job past the first screen.
 */
public final class AppHost {
    private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();

    private AppHost() {
    }

    private static SigningServer sSigning;

    /**
     * What a device and its servers give the app and Robolectric doesn't: the device keystore,
     * Android's HTTP behaviour, the manifest's content providers, the KYC SDK's core, and the
     * stand-in servers on this machine (the signing server on its state folder and port,
     * -Dsigning.state / -Dsigning.port; the push server at the manifest's address; the KYC server on
     * -Dkyc.port, else 8491, unless another process serves it).
     */
    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sStarted.clear();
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
        KYC.getInstance().init(new PCSDKCore());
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
    public static <T> T await(java.util.concurrent.CompletableFuture<T> result) throws Exception {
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

    private static void startPushServer(Application app) throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        PushServer push;
        try {
            push = new PushServer(Uri.parse(meta.getString("com.pushserver.android.serverUrl")).getPort());
        } catch (BindException taken) {
            push = new PushServer(0);
            meta.putString("com.pushserver.android.serverUrl", push.url());
        }
        push.start();
    }

    /** Starts the launcher activity, or the activity that takes a VIEW intent for the link. */
    public static Activity launch(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("No activity of the manifest takes " + intent);
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper, with the clock following real time, for the given time; the activities
     * the app starts on the way are started. Returns the activity on top.
     */
    public static Activity settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && RuntimeEnvironment.getApplication().getPackageName().equals(packageOf(next))) {
                start(next);
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    /**
     * Settles until the activity on top is ready as the test says, for at most maxMillis (slow
     * machines take longer than fixed waits). Returns the activity on top either way: the test's
     * own assertions say what was missing.
     */
    public static Activity settleUntil(java.util.function.Predicate<Activity> ready, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        Activity top = settle(100);
        while (!ready.test(top) && System.currentTimeMillis() < end) {
            top = settle(100);
        }
        return top;
    }

    private static String packageOf(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
    }

    /** The newest activity that is not finishing. */
    public static Activity top() {
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            Activity activity = sStarted.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return sStarted.get(sStarted.size() - 1).get();
    }

    /**
     * The visible views of the activity's window, and of each dialog shown over it, one a line,
     * with their ids and texts.
     */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), 1, out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("Dialog\n");
                describe(dialog.getWindow().getDecorView(), 1, out);
            }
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

    /** Clicks the shown view with the text, in the activity's window or a dialog over it. */
    public static void click(Activity activity, int text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        ArrayList<View> found = new ArrayList<>();
        for (View root : roots) {
            root.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing shown reads \"" + activity.getString(text) + "\"");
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
