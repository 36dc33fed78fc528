/*
 * Wraps SDK user and KYC calls for the app: it deletes users together with their app-side data,
 * builds and groups user info lists, tests transactions for text and logs KYC session details. One
 * instance is created by getInstance and holds no further state. The work goes to PCUsersManager,
 * SharedData, ThemesManager and KYCManager, and all logging goes through the Logger methods at the
 * end.
 */
package ru.lorravel.app.mvvm.repository;

import logging.LoggerDefaults;

import java.util.ArrayList;
import java.util.List;

import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.UserGroup;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.kyc.KYCSessionHistoryItem;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

@SuppressWarnings("WeakerAccess")
public class PCSDKWrapper implements Logger {

    @SuppressWarnings("unused")
    public interface ErrorsCallback {
        void error(PCError error);

        void error(ApiError error);
    }

    public interface AttachAutoSignerCallback {
        void attachedToTargetUser(PCUser user);

        void alreadyAttachedToSomeUser(PCUser user);

        void notAttached();

        void onTaskCreated(PayTask task);
    }

    public interface GetTransactionCallback extends ErrorsCallback {
        void success(Transaction transaction);

        void onTaskCreated(PayTask task);

        void onSomeBinaryDataDownloaded(int bytesDownloaded, int totalBytesToDownload);
    }

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static PCSDKWrapper instance;

    /**
     * Delivers apiErr when pcError is null, otherwise pcError. Only one overload is called, and
     * apiErr is forwarded even if it is null as well.
     */
    void errorCallback(ErrorsCallback callback, PCError pcError, ApiError apiErr) {
        if (pcError == null)
            callback.error(apiErr);
        else
            callback.error(pcError);
    }

    /**
     * A user the storage did not delete still counts as deleted when its email is null or empty.
     * Only a deleted user has its protection method and key info removed from SharedData, followed
     * by startGIBMobileSdk. The returned value does not report deletion: it is false whenever
     * activateHyperledgerUserIfAny is true, otherwise the result of validateThemes.
     */
    public boolean deleteUser(PCUser user, boolean activateHyperledgerUserIfAny) {
        boolean wasDeleted = PCUsersManager.deleteUser(user);
        i("User " + user.getUserId() + " deleted from storage: " + wasDeleted);
        if (!wasDeleted && (user.getEmail() == null || user.getEmail().isEmpty())) {
            i("User has never been saved to storage, consider that it is deleted successfully");
            wasDeleted = true;
        }

        if (wasDeleted) {
            i("Protection method for " + user.getUserId() + " was deleted: " + SharedData.getInstance().deleteProtectionMethod(user));
            i("Additional info for " + user.getUserId() + " was deleted: " + SharedData.getInstance().removeKeyInfo(user));
            SharedData.getInstance().startGIBMobileSdk();
        }

        return activateHyperledgerUserIfAny ? false : ThemesManager.getInstance().validateThemes();
    }

    public static PCSDKWrapper getInstance() {
        if (instance == null)
            instance = new PCSDKWrapper();
        return instance;
    }

    /**
     * One UserInfo per stored user, in the order getAllUsers returns them; no users gives an empty
     * list.
     */
    public ArrayList<UserInfo> getUsersInfo() {
        List<PCUser> users = PCUsersManager.getAllUsers();
        ArrayList<UserInfo> usersInfo = new ArrayList<>();
        for (PCUser user : users)
            usersInfo.add(new UserInfo(user));
        return usersInfo;
    }

    /**
     * Each user joins the first existing group whose isUserBelongingToGroup accepts it; otherwise
     * a new group starts with that user. Groups keep the order of their first members: for users
     * A, B, C where only C fits A's group, the result is [A, C], [B]. Empty input yields an empty
     * list.
     */
    public ArrayList<UserGroup> getUsersGroupedBySystem(ArrayList<UserInfo> userInfoArrayList) {
        ArrayList<UserGroup> groups = new ArrayList<>();
        boolean userBelongsToKnownGroup;

        for (UserInfo currUserInfo : userInfoArrayList) {
            userBelongsToKnownGroup = false;
            for (UserGroup group : groups)
                if (group.isUserBelongingToGroup(currUserInfo.getUser())) {
                    group.addUserInfo(currUserInfo);
                    userBelongsToKnownGroup = true;
                    break;
                }

            if (!userBelongsToKnownGroup) {
                i("Creating new PCUserGroup with first key " + currUserInfo.getUser().getUserId());
                groups.add(new UserGroup(currUserInfo));
            }
        }

        return groups;
    }

    public boolean isTransactionWithText(Transaction tx) {
        // && binds before ||, so this is true when either the snippet or the payload is non-null
        // and non-empty.
        return tx.getSnippet() != null && !tx.getSnippet().isEmpty() ||
                tx.getPayload() != null && !tx.getPayload().isEmpty();
    }

    /**
     * Asynchronous: nothing is logged before return; the output comes from KYCManager's callback.
     * The passed status is logged after the history on success and after the error on failure, so
     * it appears either way. Exceptions while logging are caught and logged rather than thrown
     * into the callback.
     */
    public void logDetailedKYCSessionInfo(KYCSession session, KYCSession.ExtendedSessionStatus status) {

        KYCManager.getStatusHistory(session, new KYCManager.StatusHistoryCallback() {
            @Override
            public void success(KYCSession historySession, KYCSessionHistoryItem[] items) {
                try {
                    i("Writing information about session with ID " + session.getSessionId());
                    i(" --- statuses history --- ");
                    for (KYCSessionHistoryItem item : items)
                        i("Got " + item.getStatus() + " at " + item.getTime() + " due to " + item.getReason());
                    logKYCStatus(status);
                } catch (Exception e) {
                    e("Error while logging session info", e);
                }
            }

            @Override
            public void error(KYCError error) {
                e(error);
                try {
                    logKYCStatus(status);
                } catch (Exception e) {
                    e("Error while logging session info", e);
                }
            }
        });

    }

    /**
     * Writes each field of the given status on its own line. A null status throws, which both
     * callers above catch.
     */
    private void logKYCStatus(KYCSession.ExtendedSessionStatus status) {
        i(" --- Current session status ---");
        i("Status type: " + status.getSessionStatus());
        i("Created at: " + status.getCreatedAt());
        i("Updated at: " + status.getUpdatedAt());
        i("PC System ID: " + status.getPcSystemId());
        i("App extra data: " + status.getAppExtra());
        i("Analysis results: " + status.getAnalysesResults());
        i("Device information: " + status.getDeviceInfo());
    }

    ///// Implementing Logger interface -- start /////
    @Override
    public void v(String s) {
        // Every Logger method forwards to the LoggerDefaults function of the same name, with this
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
