/*
 * Process-wide SDK entry point held in one static instance. init builds that instance, its service
 * objects and the shared time-correction controller, and posts lifecycle-observer registration to
 * the main thread. It then checks for root and high-risk apps, sending a security event for each
 * online user when either is found. The observer turns app foreground and background into resume
 * and pause, which drop expired cached keys or persist them. reset frees key handles, unregisters
 * the observer and marks the instance finished, after which pause and resume only log.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.PCError;

public class PayControlSdk implements LifecycleObserver {

    public enum ScreenType {
        PCUser,
        PCTransaction,
        PCRestoreRequisites,
        PCLogin,
        PCeKYC,
        None
    }

    // Services
    InteractionManager eventSender;
    StorageManager userStore;
    /**
     * Receives stopLocationUpdates and setCacheTime on pause, and renewSessionIfStale on resume.
     */
    DeviceInfo sessionTimer;
    AutoSigner storage;

    private Context context;
    /**
     * When false, runOnMainThread runs callbacks inline on the calling thread instead of posting
     * them. init sets it true and setActive changes it.
     */
    private boolean active;
    Map<String, String> cache;
    /**
     * Set by reset. It makes isInitialized false and turns pause and resume into logged no-ops.
     */
    protected boolean finished;
    /**
     * True after pause and false after resume; read through isPaused.
     */
    private boolean paused = false;
    /**
     * Single shared instance. Each init call replaces it with a fresh object, so earlier flags and
     * service objects are dropped.
     */
    @SuppressLint("StaticFieldLeak")
    private static PayControlSdk instance;

    /**
     * Set by init, but isInitialized does not read it and checks the service fields instead.
     */
    boolean initialized = false;

    PayControlSdk() {
        /* empty */
    }

    /**
     * Package names exempt from the permission-based high-risk test in getSpyApps. They are not
     * exempt from the remoteAccessApps check.
     */
    private static final List<String> trustedApps = new ArrayList<String>(){{
        add("com.sec.android.easyMover");
        add("com.google.android.apps.nbu.files");
        add("com.kaspersky.kes");
        add("com.kms.free");
        add("com.huawei.appmarket");
        add("com.huawei.hwid");
    }};

    /**
     * getSpyApps reports these packages whenever they are installed, regardless of their
     * permissions or system status.
     */
    private static final List<String> remoteAccessApps = new ArrayList<String>(){{
        add("com.teamviewer.quicksupport.market");
        add("com.teamviewer.host.market");
        add("com.teamviewer.pilot");
    }};

    /**
     * Runs the callback synchronously when there is no instance or context, when the SDK is
     * inactive, or when the caller is already on the main looper's thread. Otherwise it posts the
     * callback to the main looper, so the caller returns before the callback runs.
     */
    protected static void runOnMainThread(Runnable callback) {
        if (instance == null || instance.context == null || !isActive()) {
            callback.run();
        } else {
            Looper looper = instance.context.getMainLooper();
            if (looper == null || looper.getThread() == null || looper.getThread().equals(Thread.currentThread())) {
                callback.run();
            } else {
                PcLogger.debug("PCSDK-SDK", "Posting callback execution to a main thread");
                Handler handler = new Handler(instance.context.getMainLooper());
                handler.post(callback);
            }
        }
    }

    /**
     * A package counts as a system app when the FLAG_SYSTEM bit is set in its application flags.
     */
    private static boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static ScreenType parseScreenType(String url) {
        return SyncTimeUtils.detectRequestType(url);
    }

    /**
     * Logs an error and reports false before init.
     */
    public static boolean isActive() {
        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return false;
        }
        return instance.active;
    }

    static PayControlSdk getInstance() {
        return instance;
    }

    /**
     * True only when init has run, reset has not run since, and the context and all four service
     * fields are non-null.
     */
    public static boolean isInitialized() {
        return instance != null
                && !instance.finished
                && instance.context != null
                && instance.eventSender != null
                && instance.userStore != null
                && instance.sessionTimer != null
                && instance.storage != null;
    }

    /**
     * Lifecycle observers must be added on the main thread, so init posts this method through a
     * main-looper Handler, and reset posts the removal the same way.
     */
    private static void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
    }

    /**
     * Returns false when there is no instance, or when RootChecker throws an Error. The checker's
     * logging follows PcLogger.enabled.
     */
    public static boolean checkRoot() {
        PcLogger.info("PCSDK-SDK", "   --- checkRoot started");

        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return false;
        }

        RootChecker checker = new RootChecker(instance.context);
        checker.setLogging(PcLogger.enabled);
        try {
            return checker.isRooted();
        } catch (Error ex) {
            PcLogger.error("PCSDK-SDK", "Caught exception while checking root", ex);
            return false;
        }
    }

    /**
     * Deletes only the cache-directory files whose names end in .tbd, logging each entry and each
     * delete result; other files stay.
     */
    public static synchronized void clearCache() {
        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return;
        }

        String[] files = instance.context.getCacheDir().list();
        // File.list returns null when the directory cannot be listed, so this guard covers that
        // case.
        if (files == null) {
            PcLogger.info("PCSDK-SDK", "No files in cache dir");
            return;
        }

        for(String name: files) {
            PcLogger.info("PCSDK-SDK", "File in cache: " + name);
            if(name.endsWith(".tbd")) {
                PcLogger.info("PCSDK-SDK", "Deleted: " + new File(instance.context.getCacheDir(), name).delete());
            }
        }
    }

    private static void unregisterLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance);
    }

    /**
     * Reads the corrected time from the static controller that init creates.
     */
    public static synchronized long getServerTime() {
        return SyncTimeUtils.controller.getCorrectedTimeMillis();
    }

    /**
     * Returns null before init.
     */
    public static Context getContext() {
        synchronized(PayControlSdk.class) {
            return instance != null ? instance.context : null;
        }
    }

    /**
     * Builds a map from package name to app label. A package is included if it requests both
     * PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW and is not this app, not on trustedApps and not
     * a system app, or if it is on remoteAccessApps. With no instance, the map comes back empty.
     */
    public static HashMap<String, String> getSpyApps() {
        PcLogger.info("PCSDK-SDK", "   --- getSpyAppsList started");

        HashMap<String, String> spyApps = new HashMap<>();

        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return spyApps;
        }

        PackageManager pm = instance.context.getPackageManager();

        // GET_PERMISSIONS fills requestedPermissions, which the permission test below reads.
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS)) {
            if (null == packageInfo) {
                continue;
            }
            String packageName = packageInfo.packageName;
            if (null == packageName) {
                continue;
            }
            // Packages with no requested permissions skip only the permission test; the
            // remote-access check below still applies to them. The skip of this app's own package
            // sits inside this branch.
            if (packageInfo.requestedPermissions != null) {
                if (packageName.equals(instance.context.getPackageName())) {
                    continue;
                }
                List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
                if (permissions.contains("android.permission.PACKAGE_USAGE_STATS") && permissions.contains("android.permission.SYSTEM_ALERT_WINDOW") && !trustedApps.contains(packageInfo.packageName) && !isSystemApp(packageInfo)) {
                    String applicationName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                    spyApps.put(packageInfo.packageName, applicationName);
                    PcLogger.info("PCSDK-SDK", "getSpyAppsList():package = " + packageInfo.packageName + ", applicationName = " + applicationName);
                }
            }
            if (remoteAccessApps.contains(packageInfo.packageName)) {
                String  applicationName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                spyApps.put(packageInfo.packageName, applicationName);
                PcLogger.info("PCSDK-SDK", "getSpyAppsList():package = " + packageInfo.packageName + ", applicationName = " + applicationName);
            }
        }

        PcLogger.info("PCSDK-SDK", "   --- getSpyAppsList finished");

        return spyApps;
    }

    public static String getVersion() {
        return "6.0.387";
    }

    /**
     * Registered in init through ProcessLifecycleOwner, so ON_START and ON_STOP follow the whole
     * app, not a single activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void startApp() {
        PcLogger.info("Lifecycle", "App in foreground");
        resume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stopApp() {
        PcLogger.info("Lifecycle", "App in background");
        pause();
    }

    /**
     * Every call replaces the static instance and its state. Time sync starts with
     * SyncTimeUtils.syncListener before the service objects exist.
     */
    public static synchronized void init(Context context) {
        PcLogger.info("PCSDK-SDK", "   --- init started");

        instance = new PayControlSdk();
        instance.context = context;
        instance.finished = false;
        // The time controller is static, so getServerTime keeps reading the latest one created
        // here.
        SyncTimeUtils.controller = new TimeCorrectionPrefs(context);

        TimeSyncController controller = new TimeSyncController(SyncTimeUtils.controller);
        controller.sync(SyncTimeUtils.syncListener);

        instance.eventSender = new InteractionManager();
        instance.userStore = new StorageManager(context);
        instance.sessionTimer = new DeviceInfo();
        instance.storage = new AutoSigner();
        CryptoStore.initialize(context);

        // active true makes later runOnMainThread calls post to the main thread; the checks below
        // already have instance.context to read.
        instance.active = true;
        instance.cache = null;
        instance.initialized = true;

        final Context ctx = context;
        Handler handler = new Handler(ctx.getMainLooper());
        // Registration is posted rather than run here, so init can be called from any thread. When
        // init runs on the main thread, registration happens after init returns.
        handler.post(PayControlSdk::registerLifecycleObserver);

        PcLogger.info("PCSDK-SDK", "Checking root access on the device");
        // Only online users get the RootDetected event. Each send is asynchronous, and its outcome
        // is only logged.
        if (checkRoot()) {
            PcLogger.warning("PCSDK-SDK", "Root access is detected");

            List<PCUser> users = PCUsersManager.getAllUsers();
            if (users.size() > 0) {
                PcLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event RootDetected for each key");

                for (PCUser user : users) {
                    if (!user.isOnline()) {
                        continue;
                    }

                    // The callback logs the outcome and hands cancellation and task creation to
                    // CallbackUtils.
                    instance.eventSender.sendSecurityEvent(user, new EventPayload(EventPayload.EventType.RootDetected), new ContextSuccessCallback() {
                        @Override
                        public void success() {
                            PcLogger.info("PCSDK-SDK", "Event about the root access for user " + user.userId + " was registered");
                        }

                        @Override
                        public void error(PCError error, ApiError apiError) {
                            // Uses the PCError message, and falls back to the ApiError when error
                            // is null.
                            PcLogger.warning("PCSDK-SDK", "Could not send event about the root access for user " + user.userId + ": " + (error == null ? apiError : error).getMessage());
                        }

                        @Override
                        public void onTaskCancelled() {
                            CallbackUtils.bindCallback(this);
                        }

                        @Override
                        public void onTaskCreated(PayTask task) {
                            CallbackUtils.bindTaskCallback(this, task);
                        }
                    });
                }
            }
        }

        PcLogger.info("PCSDK-SDK", "Checking high risk apps on the device");
        // The same map is attached to each HighRiskAppsDetected event, so the event carries the
        // package names and labels.
        HashMap<String, String> apps = getSpyApps();

        if (!apps.isEmpty()) {
            PcLogger.warning("PCSDK-SDK", "High risk apps were found on the device");

            List<PCUser> users = PCUsersManager.getAllUsers();
            if (users.size() > 0) {
                PcLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event HighRiskAppsDetected for each key");

                for (PCUser user : users) {
                    if (!user.isOnline()) {
                        continue;
                    }

                    instance.eventSender.sendSecurityEvent(user, new EventPayload(EventPayload.EventType.HighRiskAppsDetected, apps), new ContextSuccessCallback() {
                        @Override
                        public void success() {
                            PcLogger.info("PCSDK-SDK", "Event about detection of high risk apps for user " + user.userId + " was registered");
                        }

                        @Override
                        public void error(PCError error, ApiError apiError) {
                            PcLogger.warning("PCSDK-SDK", "Could not send event about high risk apps for user " + user.userId + ": " + (error == null ? apiError : error).getMessage());
                        }

                        @Override
                        public void onTaskCancelled() {
                            CallbackUtils.bindCallback(this);
                        }

                        @Override
                        public void onTaskCreated(PayTask task) {
                            CallbackUtils.bindTaskCallback(this, task);
                        }
                    });
                }
            }
        }
        PcLogger.info("PCSDK-SDK", "   --- init finished");
    }

    /**
     * The static instance is kept, but isInitialized turns false; a later init builds a new
     * instance.
     */
    public static synchronized void reset() {
        PcLogger.info("PCSDK-SDK", "   --- resetting state...");

        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return;
        }

        PCUsersManager.freeAllKeyHandles();

        Handler handler = new Handler(instance.context.getMainLooper());
        handler.post(PayControlSdk::unregisterLifecycleObserver);

        instance.finished = true;
    }

    public static synchronized void setActive(boolean active) {
        if (instance == null) {
            PcLogger.errorMessage("PCSDK-SDK", "SDK instance in null");
            return;
        }
        instance.active = active;
    }

    /**
     * Negative values are ignored and the previous timeout is kept; zero is accepted.
     */
    public static void setNetworkTimeout(int mills) {
        if (mills >= 0) {
            SyncTimeUtils.timeoutMillis = mills;
        }
    }

    public static void setLogLevel(int level) {
        PcLogger.setLevel(level);
    }

    protected boolean isPaused() {
        return paused;
    }

    /**
     * Holds the instance monitor, so pause and resume never interleave. Any exception is logged
     * and swallowed. paused is set before the key persist, and the same timestamp is used to
     * persist keys and as the cache time.
     */
    void pause() {
        synchronized (this) {
            try {
                PcLogger.info("PCSDK-SDK", "pause...");
                if (finished) {
                    PcLogger.errorMessage("PCSDK-SDK", "SDK has been already finished, cannot pause");
                } else {
                    paused = true;
                    long time = System.currentTimeMillis();
                    KeyCache.persistAll(time);
                    this.sessionTimer.stopLocationUpdates();
                    this.sessionTimer.setCacheTime(time);
                }

            } catch (Exception ex) {
                PcLogger.error("PCSDK-SDK", "Failed to pause PCSDK", ex);
            }
        }
    }

    /**
     * Drops expired cached keys and renews the session if stale, both against one current time.
     * paused is cleared first, so it stays false even if those calls fail.
     */
    void resume() {
        synchronized (this) {
            try {
                PcLogger.info("PCSDK-SDK", "   --- resuming...");
                if (finished) {
                    PcLogger.errorMessage("PCSDK-SDK", "SDK has been already finished, cannot resume");
                } else {
                    paused = false;
                    long time = System.currentTimeMillis();
                    KeyCache.removeExpired(time);
                    this.sessionTimer.renewSessionIfStale(time);
                }

            } catch (Exception ex) {
                PcLogger.error("PCSDK-SDK", "Failed to resume PCSDK", ex);
            }
        }
    }
}
