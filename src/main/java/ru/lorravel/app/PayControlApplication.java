/*
 * Sets up process-wide services and keeps app-level state for the rest of the app. onCreate stores
 * the singleton and starts a logcat process that writes rotating files into the cache directory.
 * It also initialises resources, push handling and the MyTracker SDK, registers for process
 * lifecycle events and logs component versions. Any exception there is only logged. The payment
 * SDK is set up separately in initialisePCSDK, which onCreate does not call. Static fields hold
 * the instance and the visible activity, and every logger method delegates to LoggerDefaults.
 */
package ru.lorravel.app;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.multidex.MultiDexApplication;

import com.elvevan.android.push_lite.PushController;
import com.elvevan.android.push_lite.repo.location.model.Location;
import com.my.tracker.MyTracker;

import resources.ResourcesAccessorKt;

import java.io.File;

import ru.lorravel.app.mvvm.views.activities.AbstractPayControlActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.pushes.NotificationsManager;

import tech.brisavik.kyc.KYC;
import tech.brisavik.kyc.PCSDKCore;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.v5.utils.SdkError;

import logging.LoggerDefaults;

import androidx.viewbinding.ViewBinding;

public class PayControlApplication extends MultiDexApplication implements Logger, DefaultLifecycleObserver {
    public static final String SECRET_MESSAGE = "PAYCONTROL_PASS_";
    public static final String DEFAULT_PASSWORD = "11111111";
    public static final String LOG_FILE_NAME = "pc_logs.txt";
    public static final int MAX_LOG_FILES_COUNT = 4;
    public static final int MAX_LOG_SIZE_KBYTES = 1024;

    /**
     * Read by the attribution listener and registerPushToken to decide whether MainActivity is in
     * front; null when nothing is registered.
     */
    private static AbstractPayControlActivity<? extends ViewBinding, ? extends ViewModel> sCurrentlyVisibleActivity;
    /**
     * Null until onCreate assigns it.
     */
    private static PayControlApplication sInstance;

    /**
     * Kept in step with process foreground state by onStart and onStop; false until the first
     * onStart.
     */
    private boolean mIsVisible;
    private boolean mIsBlocked;
    /**
     * One-way flag: onCreate resets it and only setMainActivityAlreadyCreated sets it true.
     */
    private boolean mIsMainActivityAlreadyCreated;
    /**
     * Holds the last deeplink that the attribution listener forwarded to MainActivity.
     */
    private String mDelayedMyTrackerDeepLink;

    /**
     * Logs every cache file and the sizes of the main and rotated log files, then deletes any
     * temporary logs archive.
     */
    private void debugDeviceLogs() {
        File privateDirectory = getCacheDir();
        for (String s: privateDirectory.list()) {
            File currentFile = new File(privateDirectory, s);
            v("File in cache: " + currentFile.getAbsolutePath());
        }
        File mainLogFile = new File(privateDirectory, LOG_FILE_NAME);
        v("Main logs file: " + (mainLogFile.exists() ? mainLogFile.length() + "b" : "does not exist"));
        // The rotated files carry suffixes .1 to MAX_LOG_FILES_COUNT, matching the -n count given
        // to logcat in onCreate.
        for (int i = 1; i <= MAX_LOG_FILES_COUNT; i++) {
            File auxiliaryLogFile = new File(privateDirectory, LOG_FILE_NAME + "." + i);
            v("#" + i + " auxiliary logs file: " + (auxiliaryLogFile.exists() ? auxiliaryLogFile.length() + "b" : "does not exist"));
        }

        FileSystemUtils.getInstance().deleteTempLogsArchiveIfAny();
    }

    /**
     * Each logger override forwards to LoggerDefaults with this instance, so the shared
     * implementation can use tag().
     */
    @Override
    public void d(String message) {
        LoggerDefaults.d(this, message);
    }

    @Override
    public void e(String message) {
        LoggerDefaults.e(this, message);
    }

    @Override
    public void e(String message, Throwable e) {
        LoggerDefaults.e(this, message, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }

    @Override
    public void i(String message) {
        LoggerDefaults.i(this, message);
    }

    @Override
    public void mf(String methodName) {
        LoggerDefaults.mf(this, methodName);
    }

    @Override
    public void ms(String methodName) {
        LoggerDefaults.ms(this, methodName);
    }

    @Override
    public void v(String message) {
        LoggerDefaults.v(this, message);
    }

    @Override
    public void w(String message) {
        LoggerDefaults.w(this, message);
    }

    @Override
    public void w(String message, Throwable e) {
        LoggerDefaults.w(this, message, e);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    /**
     * Returns activity which was configured by a {@link #setCurrentlyVisibleActivity} method call.
     * @return Currently visible activity if there's any at the moment.
     */
    public static AbstractPayControlActivity<? extends ViewBinding, ? extends ViewModel> getCurrentlyVisibleActivity() {
        return sCurrentlyVisibleActivity;
    }

    /**
     * Registers new currently visible activity.
     * @param activity New currently visible activity. May be {@code null}.
     */
    public static void setCurrentlyVisibleActivity(AbstractPayControlActivity<? extends ViewBinding, ? extends ViewModel> activity) {
        PayControlApplication.sCurrentlyVisibleActivity = activity;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static PayControlApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        ms("onCreate");
        super.onCreate();

        // Published before SDK initialisation so code reached from the calls below can already use
        // getInstance.
        sInstance = this;
        mIsBlocked = false;
        mIsMainActivityAlreadyCreated = false;

        // The logcat command rotates at MAX_LOG_SIZE_KBYTES (1024 KB) and keeps
        // MAX_LOG_FILES_COUNT (4) old files. It keeps errors from every tag and debug output from
        // the four app tags, and silences chromium. A failure at any step skips the rest of the
        // block.
        try {
            // Mirror logcat output into rotating log files in the cache directory
            Runtime.getRuntime().exec(
                    "logcat -f " + new File(getCacheDir(), LOG_FILE_NAME).getAbsolutePath() + " -r " + MAX_LOG_SIZE_KBYTES + " -n " + MAX_LOG_FILES_COUNT + " -v threadtime *:E PCSDK:D PCAPP:D PCKYC:D PCRTE:D chromium:S");

            ResourcesAccessorKt.init(this);

            PushController edna = PushController.getInstance(this);
            // The push controller is initialised before its location provider is set.
            edna.init();
            edna.setLocationProvider(() -> new Location((double) 0, (double) 0));

            initialiseMyTrackerSDK();

            // Registering here makes onStart and onStop follow the process lifecycle rather than a
            // single activity.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            i("App version: " + BuildConfig.VERSION_NAME);
            i("PCSDK version: " + PayControlSdk.getVersion());
            i("KYC SDK version: " + KYC.getVersion());
            i("OZ SDK version: 6.3.6");
            i("Edna SDK version: " + edna.getVersion());
            i("MyTracker Sdk version: 3.0.10");
        } catch (Exception e) {
            e("Caught exception initializing the app", e);
        }

    }

    /**
     * The attribution listener is registered before initTracker, so it is already in place when
     * the tracker starts.
     */
    private void initialiseMyTrackerSDK() {
        ms("initialiseMyTrackerSDK()");
        MyTracker.setDebugMode(BuildConfig.DEBUG);
        MyTracker.setAttributionListener(mTrackerAttribution -> {
            d("delayed MyTracker SDK deeplink: " + mTrackerAttribution.getDeeplink());
            // The deeplink is forwarded only when it contains "akey", no other activity is in
            // front and MainActivity exists. Otherwise it is dropped and mDelayedMyTrackerDeepLink
            // keeps its old value.
            if (mTrackerAttribution.getDeeplink().contains("akey") && ((getCurrentlyVisibleActivity() == null) || (getCurrentlyVisibleActivity() instanceof MainActivity) ) && MainActivity.getInstance() != null) {
                MainActivity.getInstance().resolveInitialMyTrackerDelayedDeeplink(mTrackerAttribution.getDeeplink());
                mDelayedMyTrackerDeepLink = mTrackerAttribution.getDeeplink();
            }
        });
        MyTracker.initTracker("YOUR_MYTRACKER_SDK_KEY", this);
    }

    /**
     * Null until the attribution listener accepts a deeplink.
     */
    public String getDelayedMyTrackerDeepLink() {
        return mDelayedMyTrackerDeepLink;
    }

    /**
     * The payment SDK is initialised first, then KYC is given a PCSDKCore. The cache is cleared
     * only when no notification still holds a user-transaction pair, and the SDK is then always
     * left inactive.
     */
    public void initialisePCSDK() {
        ms("initialisePCSDK()");
        PayControlSdk.setLogLevel(1);
        PayControlSdk.init(this);
        KYC.getInstance().init(new PCSDKCore());
        // Clear PC SDK caches only if there are no pending notifications
        if (NotificationsManager.getInstance().getUserTransactionPairs().isEmpty()) {
            i("No notifications with pending transactions, clearing caches");
            PayControlSdk.clearCache();
        } else {
            i("Some notifications with pending transactions present, skipping clearing caches");
        }

        // Runs in both branches, so after this call the SDK is always inactive.
        PayControlSdk.setActive(false);
    }

    /**
     * Process lifecycle start marks the app visible and, if MainActivity exists, asks it to
     * refresh.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        i("App in foreground");
        mIsVisible = true;

        //Now that app is in foreground we should refresh the main view (if it exists)
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().refreshAfterEnteringForeground();
        }
    }

    /**
     * Marks the app hidden; isVisible reports false until the next onStart.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        i("App in background");
        mIsVisible = false;
    }

    /**
     * Logs the device type and, only while MainActivity is the visible activity, asks its view
     * model to finish registration with false. Any exception is logged without its stack trace and
     * not rethrown.
     */
    public void registerPushToken(String token, DeviceType type) {
        try {
            i("Acquired new push requisites; type = " + type);
            if (sCurrentlyVisibleActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity) sCurrentlyVisibleActivity;
                activity.getViewModel().completeRegistrationIfNecessary(false);
            }
        } catch (Exception e) {
            e("Caught exception while trying to register new push token");
        }
    }

    public boolean isPermissionGranted(String permission) {
        // Below API 23 runtime permissions do not exist, so the calling-or-self check is used;
        // from API 23 ContextCompat checks this app's own grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return androidx.core.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Reset to false in onCreate; other code changes it only through setBlocked.
     */
    public boolean isBlocked() { return mIsBlocked; }
    public void setBlocked(boolean blocked) { this.mIsBlocked = blocked; }

    public boolean isMainActivityAlreadyCreated() {
        return mIsMainActivityAlreadyCreated;
    }

    /**
     * Nothing here clears this flag again after it is set.
     */
    public void setMainActivityAlreadyCreated() {
        this.mIsMainActivityAlreadyCreated = true;
    }
}
