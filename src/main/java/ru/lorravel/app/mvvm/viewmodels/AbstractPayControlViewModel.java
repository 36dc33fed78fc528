/*
 * Base for screen view models. It exposes LiveData channels for a cancellable long-running
 * process, its result, screen state, app events, errors, messages and a plain loader, plus a queue
 * of SDK tasks that can be stopped together. Each channel is created on first access. Post methods
 * use postValue, so any thread may call them, while set methods use setValue and belong on the
 * main thread. A view can call skipFirstObservationOfLiveData and then check the matching
 * isPrevent method in each observer to ignore one delivery per channel. initialize must run before
 * the task methods, since it creates the queue.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import logging.LoggerDefaults;
import resources.ResourcesAccessorKt;

import java.util.ArrayList;
import java.util.Locale;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.TaskManager;
import tech.brisavik.sdk.v5.utils.SdkError;

public abstract class AbstractPayControlViewModel extends ViewModel implements Logger, ResourcesAccessor {

    /**
     * postValue hands the value to the main thread for later delivery. The Immediately variants
     * use setValue and change the value at once.
     */
    public void activatePlainLoader() {
        getPlainLoaderState().postValue(true);
    }

    public void activatePlainLoaderImmediately() {
        getPlainLoaderState().setValue(true);
    }

    /**
     * One-shot flags, one per channel. skipFirstObservationOfLiveData raises them all, and each is
     * cleared by the first call to its isPrevent method.
     */
    private boolean mPreventCurrentLiveProcessObservationOnce;
    private boolean mPreventCurrentFinishedLiveProcessObservationOnce;
    private boolean mPreventStateObservationOnce;
    private boolean mPreventAppEventObservationOnce;
    private boolean mPreventExtendedErrorObservationOnce;
    private boolean mPreventExtendedMessageObservationOnce;
    private boolean mPreventDispensableErrorObservationOnce;
    private boolean mPreventFatalExceptionObservationOnce;

    /**
     * Reused and mutated on every getResources call.
     */
    private final Configuration config = new Configuration();
    private final Locale russian = new Locale("RU");

    /**
     * Sets the Russian locale on the resources on each call, so strings read through this model
     * come from Russian resources whatever the device locale. updateConfiguration changes the
     * returned Resources object itself.
     */
    @Override
    public Resources getResources() {
        config.locale = russian;
        Resources res = ResourcesAccessorKt.getResources(this);
        res.updateConfiguration(config, null);
        return res;
    }

    @Override
    public Context getContext() {
        return ResourcesAccessorKt.getContext(this);
    }

    @Override
    public float getDimension(int id) {
        return ResourcesAccessorKt.getDimension(this, id);
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, id, quantity);
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        return ResourcesAccessorKt.getString(this, id, formatArgs);
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }

    /**
     * Snapshot of a running process for the view: status text, details and an optional cancel
     * action. toString reports only whether the action is present.
     */
    public static class LiveProcess {

        public String status;
        public String progressDetails;
        public Runnable onCancelAction;

        public LiveProcess(String status, String progressDetails, Runnable onCancelAction) {
            this.status = status;
            this.progressDetails = progressDetails;
            this.onCancelAction = onCancelAction;
        }

        @Override
        public String toString() {
            return "LiveProcess{" +
                    "status='" + status + '\'' +
                    ", progressDetails='" + progressDetails + '\'' +
                    ", onCancelAction exists=" + (onCancelAction != null) +
                    '}';
        }
    }

    private MutableLiveData<LiveProcess> mCurrentLiveProcess;
    /**
     * Every channel getter creates its LiveData on first call, so it never returns null. This
     * channel and most others start with an explicit null value.
     */
    public MutableLiveData<LiveProcess> getCurrentLiveProcess() {
        if (mCurrentLiveProcess == null)
            mCurrentLiveProcess = new MutableLiveData<>(null);
        return mCurrentLiveProcess;
    }

    /**
     * Outcome published when a process ends: a message, a delay passed through as given, and an
     * optional action to run afterwards.
     */
    public static class LiveProcessResults {

        public String message;
        public int delay;
        public Runnable onDoneAction;

        public LiveProcessResults(String message, int delay, Runnable onDoneAction) {
            this.message = message;
            this.delay = delay;
            this.onDoneAction = onDoneAction;
        }

        @Override
        public String toString() {
            return "LiveProcessResults{" +
                    "message='" + message + '\'' +
                    ", delay=" + delay +
                    ", onDoneAction exists=" + (onDoneAction != null) +
                    '}';
        }
    }

    private MutableLiveData<LiveProcessResults> mCurrentFinishedLiveProcess;
    public MutableLiveData<LiveProcessResults> getCurrentFinishedLiveProcess() {
        if (mCurrentFinishedLiveProcess == null)
            mCurrentFinishedLiveProcess = new MutableLiveData<>(null);
        return mCurrentFinishedLiveProcess;
    }

    protected MutableLiveData<Integer> mState;
    public MutableLiveData<Integer> getState() {
        if (mState == null) mState = new MutableLiveData<>(null);
        return mState;
    }

    protected MutableLiveData<AppEvent> mAppEvent;
    public MutableLiveData<AppEvent> getAppEvent() {
        if (mAppEvent == null) mAppEvent = new MutableLiveData<>(null);
        return mAppEvent;
    }

    protected MutableLiveData<ExtendedInfo> mExtendedError;
    public MutableLiveData<ExtendedInfo> getExtendedError() {
        if (mExtendedError == null) mExtendedError = new MutableLiveData<>(null);
        return mExtendedError;
    }

    protected MutableLiveData<Exception> mFatalException;
    public MutableLiveData<Exception> getFatalException() {
        if (mFatalException == null) mFatalException = new MutableLiveData<>(null);
        return mFatalException;
    }

    protected MutableLiveData<ExtendedInfo> mExtendedMessage;
    public MutableLiveData<ExtendedInfo> getExtendedMessage() {
        if (mExtendedMessage == null) mExtendedMessage = new MutableLiveData<>(null);
        return mExtendedMessage;
    }

    MutableLiveData<Boolean> mPlainLoaderState;
    /**
     * Unlike the other channels, this one starts with no value set, so isPlainLoaderActive is
     * false until a loader method runs.
     */
    public MutableLiveData<Boolean> getPlainLoaderState() {
        if (mPlainLoaderState == null)
            mPlainLoaderState = new MutableLiveData<>();
        return mPlainLoaderState;
    }

    protected MutableLiveData<String> mDispensableError;
    public MutableLiveData<String> getDispensableError() {
        if (mDispensableError == null) mDispensableError = new MutableLiveData<>(null);
        return mDispensableError;
    }

    /**
     * Raised by every live-process start method and lowered by notifyLiveProcessFinished. It
     * changes at once on the calling thread, before posted values reach observers.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean mIsLiveProcessInProgress;

    public boolean isLiveProcessInProgress() {
        return mIsLiveProcessInProgress;
    }

    /**
     * Null until initialize runs; the synchronized task methods guard it with this object's
     * monitor.
     */
    protected ArrayList<PayTask> mTasksQueue;

    /**
     * Changed only by setInitialized and read only by isInitialized.
     */
    private boolean mIsInitialized;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void setInitialized() {
        mIsInitialized = true;
    }

    /**
     * Boolean.TRUE.equals treats an unset or null value as inactive.
     */
    public boolean isPlainLoaderActive() {
        return Boolean.TRUE.equals(getPlainLoaderState().getValue());
    }

    public void deactivatePlainLoader() {
        getPlainLoaderState().postValue(false);
    }

    public void deactivatePlainLoaderImmediately() {
        getPlainLoaderState().setValue(false);
    }

    /**
     * Creates a fresh, empty task queue, dropping any earlier one without stopping its tasks. The
     * SDK is reinitialized through the application when shouldForcePCSDKInit allows it and the SDK
     * reports it is not initialized. Always returns true; startupIntent is not read here.
     */
    public boolean initialize(Intent startupIntent) {
        ms("initialize");
        mTasksQueue = new ArrayList<>();
        if (shouldForcePCSDKInit() && !PayControlSdk.isInitialized()) {
            w("PCSDK is not initialized and will be re-initialized");
            PayControlApplication.getInstance().initialisePCSDK();
        }
        return true;
    }

    /**
     * Subclasses return false to keep initialize from reinitializing the SDK.
     */
    protected boolean shouldForcePCSDKInit() {
        return true;
    }

    protected void postLiveProcess(String status, String progressDetails, Runnable onCancelAction) {
        getCurrentLiveProcess().postValue(new LiveProcess(status, progressDetails, onCancelAction));
        mIsLiveProcessInProgress = true;
    }

    protected void setLiveProcess(String status, String progressDetails, Runnable onCancelAction) {
        getCurrentLiveProcess().setValue(new LiveProcess(status, progressDetails, onCancelAction));
        mIsLiveProcessInProgress = true;
    }

    /**
     * The cancel action posts AppEvent.ScreenFinished, so cancelling the process closes the
     * screen.
     */
    protected void postLiveProcessOrFinish(String status, String progressDetails) {
        getCurrentLiveProcess().postValue(new LiveProcess(status, progressDetails, () -> postAppEvent(AppEvent.ScreenFinished)));
        mIsLiveProcessInProgress = true;
    }

    protected void setLiveProcessOrFinish(String status, String progressDetails) {
        getCurrentLiveProcess().setValue(new LiveProcess(status, progressDetails, () -> postAppEvent(AppEvent.ScreenFinished)));
        mIsLiveProcessInProgress = true;
    }

    /**
     * Clears the current process and publishes its result. The no-argument form below posts null
     * as the result instead.
     */
    protected void notifyLiveProcessFinished(String message, int delay, Runnable onDoneAction) {
        getCurrentLiveProcess().postValue(null);
        getCurrentFinishedLiveProcess().postValue(new LiveProcessResults(message, delay, onDoneAction));
        mIsLiveProcessInProgress = false;
    }

    protected void notifyLiveProcessFinished() {
        getCurrentLiveProcess().postValue(null);
        getCurrentFinishedLiveProcess().postValue(null);
        mIsLiveProcessInProgress = false;
    }

    public void postState(int newState) {
        getState().postValue(newState);
    }

    public void setState(int newState) {
        getState().setValue(newState);
    }

    protected void postAppEvent(AppEvent event) {
        getAppEvent().postValue(event);
    }

    @SuppressWarnings("unused")
    protected void postFatalException(Exception ise) {
        getFatalException().postValue(ise);
    }

    /**
     * Leaves one core free, capped at maxRequired, and only an exact 0 is raised to 1. With 8
     * cores and maxRequired 4 this gives 4; with 4 cores and maxRequired 10 it gives 3; with a
     * single core it gives 1.
     */
    public int getOptimalThreadsCount(int maxRequired) {
        int cores = Runtime.getRuntime().availableProcessors();
        int optimal = Math.min(cores - 1, maxRequired);
        return optimal != 0 ? optimal : 1;
    }

    public void postExtendedMessage(ExtendedInfo message) {
        getExtendedMessage().postValue(message);
    }

    /**
     * Joins the message and the SDK error text, treating each null part as empty. With both null,
     * the posted value is the empty string.
     */
    public void postDispensableError(SdkError sdkError, String message) {
        getDispensableError().postValue(
                (message != null ? message : "") +
                (sdkError != null ? TextTools.getErrorText(sdkError) : ""));
    }

    /**
     * An error first ends any live process in progress, posting null to both process channels
     * before the error itself.
     */
    public void postExtendedError(ExtendedInfo message) {
        if (mIsLiveProcessInProgress) notifyLiveProcessFinished();
        getExtendedError().postValue(message);
    }

    public void skipFirstObservationOfLiveData() {
        mPreventCurrentLiveProcessObservationOnce = true;
        mPreventCurrentFinishedLiveProcessObservationOnce = true;
        mPreventStateObservationOnce = true;
        mPreventAppEventObservationOnce = true;
        mPreventExtendedErrorObservationOnce = true;
        mPreventExtendedMessageObservationOnce = true;
        mPreventDispensableErrorObservationOnce = true;
        mPreventFatalExceptionObservationOnce = true;
    }

    /**
     * Returns true once after skipFirstObservationOfLiveData, then false until the flags are
     * raised again. Each isPrevent method below works the same way for its own channel.
     */
    public boolean isPreventCurrentLiveProcessObservationOnce() {
        if (mPreventCurrentLiveProcessObservationOnce) {
            mPreventCurrentLiveProcessObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventCurrentFinishedLiveProcessObservationOnce() {
        if (mPreventCurrentFinishedLiveProcessObservationOnce) {
            mPreventCurrentFinishedLiveProcessObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventStateObservationOnce() {
        if (mPreventStateObservationOnce) {
            mPreventStateObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventExtendedErrorObservationOnce() {
        if (mPreventExtendedErrorObservationOnce) {
            mPreventExtendedErrorObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventAppEventObservationOnce() {
        if (mPreventAppEventObservationOnce) {
            mPreventAppEventObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventExtendedMessageObservationOnce() {
        if (mPreventExtendedMessageObservationOnce) {
            mPreventExtendedMessageObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventDispensableErrorObservationOnce() {
        if (mPreventDispensableErrorObservationOnce) {
            mPreventDispensableErrorObservationOnce = false;
            return true;
        }
        return false;
    }

    public boolean isPreventFatalExceptionObservationOnce() {
        if (mPreventFatalExceptionObservationOnce) {
            mPreventFatalExceptionObservationOnce = false;
            return true;
        }
        return false;
    }

    /**
     * Requires initialize to have run, since the queue is null before that.
     */
    protected synchronized void addTask(PayTask task) {
        boolean added = mTasksQueue.add(task);
        d("Added task " + task + ": " + added);
    }

    /**
     * Stops each queued task through TaskManager, then empties the queue. Being synchronized with
     * addTask, it keeps tasks from being added while the loop iterates.
     */
    public synchronized void cancelAllTasks() {
        d("Cancelling " + mTasksQueue.size() + " tasks");
        for (PayTask task : mTasksQueue) TaskManager.stopTask(task);
        mTasksQueue.clear();
    }

    /**
     * Forgets the queued tasks without stopping them.
     */
    protected synchronized void clearTaskQueue() {
        mTasksQueue.clear();
    }

    ///// Implementing Logger interface -- start /////
    @Override
    public void v(String s) {
        // Each Logger method forwards to the LoggerDefaults function of the same name, with this
        // as the first argument.
        LoggerDefaults.v(this, s);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void mf(String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void w(String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void e(String s, Throwable t) {
        LoggerDefaults.e(this, s, t);
    }

    @Override
    public void w(String s, Throwable t) {
        LoggerDefaults.w(this, s, t);
    }

    @Override
    public void e(SdkError sdkError) {
        LoggerDefaults.e(this, sdkError);
    }

    @Override
    public void i(String s) {
        LoggerDefaults.i(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void ms(String s) {
        LoggerDefaults.ms(this, s);
    }

    ///// Implementing Logger interface -- end /////
}
