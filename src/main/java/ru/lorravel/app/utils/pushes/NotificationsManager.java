/*
 * Routes push events about KYC sessions, operations and transactions either into the visible app
 * or into system notifications, and lets the user confirm or decline a transaction from its
 * notification. One lazily built instance owns the notification manager, the channels, and
 * per-user maps of the last operation and transaction shown in detail. Each notify method first
 * schedules a background sweep of other notifications, then drops the event if the app is blocked,
 * passes it to MainActivity on the UI thread if the app is visible, and otherwise posts a
 * notification tagged by user id or session id. Button taps come back through processTransaction,
 * which checks the stored transaction, signs or declines it through the SDK, and replaces the same
 * notification with progress, result or error text.
 */
package ru.lorravel.app.utils.pushes;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.receivers.NotificationActionsReceiver;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.ByteCallback;
import tech.brisavik.sdk.core.DeclineInfo;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContentFormat;
import tech.brisavik.sdk.v5.utils.ExtendedCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.StatusCallback;

/**
 * The class has no superclass of its own, so the i, e, ms, getString, getQuantityString and
 * getResources calls all come from the two implemented interfaces.
 */
public class NotificationsManager
        implements Logger, ResourcesAccessor {

    /**
     * processTransaction accepts only these two actions; createActionPendingIntent and
     * startActivityForOldPlatforms map the confirm action to OPERATION_TYPE_CONFIRM and any other
     * action to decline.
     */
    public final static String ACTION_CONFIRM_TRANSACTION = "pc_action_confirm_transaction_from_notification";
    public final static String ACTION_DECLINE_TRANSACTION = "pc_action_decline_transaction_from_notification";

    /**
     * Action of the broadcast sent when a "transaction processed" notification is tapped; its
     * extras are the user id and notification id, the same pair cancelNotification takes.
     */
    public final static String ACTION_CANCEL_NOTIFICATION = "pc_action_cancel_notification";

    /**
     * These ids are shared by all users and paired with a tag (user id, or session id for KYC), so
     * a user holds at most one notification of each kind and a new post replaces the old one.
     * clearSystemNotifications keeps any notification whose id is one of the three.
     */
    private final static int KYC_SESSION_STATUS_CHANGES_NOTIFICATION_ID = 300;

    private final static String NOTIFICATION_CHANNEL_TRANSACTIONS = "pc_notification_channel_transactions";
    private final static int NEW_TRANSACTION_NOTIFICATION_ID = 100;

    private final static String NOTIFICATION_CHANNEL_OPERATIONS = "pc_notification_channel_operations";
    private final static int NEW_OPERATION_NOTIFICATION_ID = 200;

    private final static String NOTIFICATION_CHANNEL_KYC = "pc_notification_channel_kyc";

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older platforms get FLAG_UPDATE_CURRENT alone;
     * FLAG_UPDATE_CURRENT makes a reused request code refresh the extras of an existing
     * PendingIntent instead of keeping old ones.
     */
    private final static int PENDING_INTENT_FLAGS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT;

    private final NotificationManagerCompat mNotificationManager;

    /**
     * Last operation and transaction shown in detailed form, keyed by user id; a newer one for the
     * same user overwrites the entry. Entries leave only through cancelNotification and
     * cancelAllNotifications.
     */
    private final HashMap<String, Operation> mUserOperationPairs;
    private final HashMap<String, Transaction> mUserTransactionPairs;

    /**
     * Covers all users at once: while one sign or decline request is in flight, processTransaction
     * ignores every other tap until an SDK callback clears it.
     */
    private boolean mIsCurrentlyProcessingTransaction;

    /**
     * Session id of the last KYC notification posted, or null after that kind is cancelled.
     */
    private String mKYCSessionId;

    private static NotificationsManager sInstance;

    /**
     * The first call builds the instance and with it the channels; later calls return the same
     * object, so the maps and the in-flight flag are shared across the app.
     */
    public static NotificationsManager getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationsManager();
        }
        return sInstance;
    }

    private NotificationsManager() {
        i("Creating new instance of NotificationsManager");
        mUserTransactionPairs = new HashMap<>();
        mUserOperationPairs = new HashMap<>();
        // Channels are created once, here, so they exist before the first notification is posted
        // on API 26 and later.
        mNotificationManager = NotificationManagerCompat.from(PayControlApplication.getInstance());
        createNotificationChannels();
    }

    /**
     * Null until a KYC notification has been posted, and again after cancelNotification with the
     * KYC id or cancelAllNotifications.
     */
    public String getKYCSessionId() {
        return mKYCSessionId;
    }

    // Cancels every active notification that is not one of this manager's own notifications
    private void clearSystemNotifications() {
        ms("clearSystemNotifications()");
        // getActiveNotifications needs API 23, so only this branch can inspect what is showing;
        // older platforms cancel fixed ids without looking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The sweep runs on its own thread after a 750 ms pause, so the calling notify method
            // continues at once; notifications it posts meanwhile survive because their ids are in
            // allowedIds.
            Thread clear = new Thread(() -> {
                try {
                    Thread.sleep(750);
                    NotificationManager mgr = PayControlApplication.getInstance().getSystemService(NotificationManager.class);
                    ArrayList<Integer> allowedIds = new ArrayList<>();
                    allowedIds.add(KYC_SESSION_STATUS_CHANGES_NOTIFICATION_ID);
                    allowedIds.add(NEW_OPERATION_NOTIFICATION_ID);
                    allowedIds.add(NEW_TRANSACTION_NOTIFICATION_ID);
                    boolean cleaned = false;
                    StatusBarNotification[] notifs = mgr.getActiveNotifications();
                    for (StatusBarNotification n : notifs) {
                        i("Found notification: " + n.getId());
                        // The check is by id alone, so any notification with id 100, 200 or 300 is
                        // kept whatever its tag.
                        if (!allowedIds.contains(n.getId())) {
                            i("Cancelling notification " + n.getId() + "; " + n.getTag());
                            // A notification posted with a tag can be cancelled only with that
                            // same tag, hence the two cancel forms.
                            if (n.getTag() == null) {
                                mgr.cancel(n.getId());
                            } else {
                                mgr.cancel(n.getTag(), n.getId());
                            }
                            cleaned = true;
                        }
                    }
                    // If the first scan removed nothing, a single second scan runs after another
                    // 750 ms, for example when the notification to remove was not active yet; no
                    // third attempt follows.
                    if (!cleaned) {
                        Thread.sleep(750);
                        i("Nothing was cancelled, trying to cancel something one more time");
                        notifs = mgr.getActiveNotifications();
                        for (StatusBarNotification n : notifs) {
                            i("Found notification: " + n.getId());
                            if (!allowedIds.contains(n.getId())) {
                                i("Cancelling notification " + n.getId() + "; " + n.getTag());
                                if (n.getTag() == null) {
                                    mgr.cancel(n.getId());
                                } else {
                                    mgr.cancel(n.getTag(), n.getId());
                                }
                            }
                        }
                    }
                } catch (InterruptedException ignored) { }
            });
            clear.start();
        } else {
            // Below API 23 the thread waits 1500 ms, then cancels id 0 untagged and id 0 tagged
            // with each known user id; this manager's ids are never 0, so its own notifications
            // stay.
            Thread clear = new Thread(() -> {
                try {
                    NotificationManager mgr = (NotificationManager) PayControlApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    Thread.sleep(1500);
                    mgr.cancel(0);
                    for (PCUser user : PCUsersManager.getAllUsers()) {
                        mgr.cancel(user.getUserId(), 0);
                    }
                } catch (InterruptedException ignored) { }
            });
            clear.start();
        }
    }

    /**
     * Builds the intent behind a confirm or decline button. With openActivity false it is a
     * broadcast to NotificationActionsReceiver (the quick actions on a new transaction); with true
     * it opens MainActivity with an operation type, used from API 31 when the user must finish in
     * the app.
     */
    private PendingIntent createActionPendingIntent(String action, PCUser user, String transactionId, boolean openActivity) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("data_is_from_notification", true);
        intent.putExtra("data_user", user);
        intent.putExtra("data_transaction_id", transactionId);
        // Confirm and decline for one transaction share this code (user "u1" and transaction "t9"
        // both hash "u1t9"), yet remain separate PendingIntents because their actions differ.
        int requestCode = (user.getUserId() + transactionId).hashCode(); // each key's transaction its own
        if (openActivity) {
            intent.setClass(PayControlApplication.getInstance(), MainActivity.class);
            intent.putExtra("data_operation_type", action.equals(ACTION_CONFIRM_TRANSACTION)
                    ? OperationType.OPERATION_TYPE_CONFIRM
                    : OperationType.OPERATION_TYPE_DECLINE);
            return PendingIntent.getActivity(PayControlApplication.getInstance(), requestCode, intent, PENDING_INTENT_FLAGS);
        } else {
            intent.setClass(PayControlApplication.getInstance(), NotificationActionsReceiver.class);
            return PendingIntent.getBroadcast(PayControlApplication.getInstance(), requestCode, intent, PENDING_INTENT_FLAGS);
        }
    }

    /**
     * Channels exist only from API 26; creating a channel whose id already exists only refreshes
     * its name, so calling this again does not reset user settings.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HashMap<String, String> channels = new HashMap<>();
            channels.put(NOTIFICATION_CHANNEL_KYC, getString(R.string.notification_label_channel_kyc));
            channels.put(NOTIFICATION_CHANNEL_OPERATIONS, getString(R.string.notification_label_channel_operations));
            channels.put(NOTIFICATION_CHANNEL_TRANSACTIONS, getString(R.string.notification_label_channel_transactions));
            for (String id : channels.keySet()) {
                NotificationChannel channel = new NotificationChannel(id, channels.get(id), NotificationManager.IMPORTANCE_DEFAULT);
                // On API 26 and later these channel settings govern sound and vibration, so the
                // DEFAULT_SOUND set in getPayControlNotification only affects older platforms.
                channel.setSound(null, null);
                channel.enableVibration(false);
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void notifyKYCSessionStatusChanged(KYCSession session, KYCSession.ExtendedSessionStatus status) {
        try {
            ms("notifyKYCSessionStatusChanged()");

            // The sweep is started before the blocked check, so it runs even when the event is
            // then dropped.
            clearSystemNotifications();

            // A blocked app shows nothing, neither in-app nor in the notification tray.
            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isBlocked()) {
                i("App is blocked");
                return;
            }

            // A visible app gets the event through MainActivity on the UI thread instead of a
            // notification; if no MainActivity instance exists, the event is lost, since no
            // notification is posted in that case.
            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isVisible()) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    i("MainActivity exists, notifying silently in the app");
                    activity.runOnUiThread(() -> activity.notifyKYCSessionStatusChanged(session, status));
                } else {
                    i("No MainActivity available to show notification");
                }
            } else {
                showNotificationKYCSessionStatusChanged(session, status);
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed here, so the push caller never sees a
            // failure.
            e("Caught exception trying to notify about new status of KYC session", e);
        }
    }

    /**
     * Same order of steps as notifyKYCSessionStatusChanged; bellResId is used only by the system
     * notification, where 1 with a non-null op gives the detailed form and any other value is the
     * plural count.
     */
    public void notifyNewOperation(PCUser user, Operation op, int bellResId) {
        try {
            ms("notifyNewOperation()");

            clearSystemNotifications();

            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isBlocked()) {
                i("App is blocked");
                return;
            }

            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isVisible()) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    i("MainActivity exists, notifying silently in the app");
                    activity.runOnUiThread(() -> activity.notifyNewOperation(user, op));
                } else {
                    i("No MainActivity available to show notification");
                }
            } else {
                showNotificationNewOperation(user, op, bellResId);
            }
        } catch (Exception e) {
            e("Caught exception trying to notify about new operation", e);
        }
    }

    /**
     * Same order of steps as notifyNewOperation; only the system notification path stores the
     * transaction for later button taps.
     */
    public void notifyNewTransaction(PCUser user, Transaction tx, int bellResId) {
        try {
            ms("notifyNewTransaction()");

            clearSystemNotifications();

            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isBlocked()) {
                i("App is blocked");
                return;
            }

            if (PayControlApplication.getInstance() != null
                    && PayControlApplication.getInstance().isVisible()) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    i("MainActivity exists, notifying silently in the app");
                    activity.runOnUiThread(() -> activity.notifyNewTransaction(user, tx));
                } else {
                    i("No MainActivity available to show notification");
                }
            } else {
                showNotificationNewTransaction(user, tx, bellResId);
            }
        } catch (Exception e) {
            e("Caught exception trying to notify about new transaction", e);
        }
    }

    /**
     * Besides removing the notification with this tag and id, forgets the matching stored state,
     * so a later processTransaction for that user finds no transaction and returns.
     */
    public void cancelNotification(String userId, int notificationId) {
        mNotificationManager.cancel(userId, notificationId);
        if (notificationId == NEW_TRANSACTION_NOTIFICATION_ID) {
            mUserTransactionPairs.remove(userId);
        } else if (notificationId == NEW_OPERATION_NOTIFICATION_ID) {
            mUserOperationPairs.remove(userId);
        } else if (notificationId == KYC_SESSION_STATUS_CHANGES_NOTIFICATION_ID) {
            mKYCSessionId = null;
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter what processTransaction
     * finds.
     */
    public HashMap<String, Transaction> getUserTransactionPairs() {
        return mUserTransactionPairs == null ? new HashMap<>() : mUserTransactionPairs;
    }

    public HashMap<String, Operation> getUserOperationPairs() {
        return mUserOperationPairs == null ? new HashMap<>() : mUserOperationPairs;
    }

    /**
     * Removes every notification of this app, tagged or not, and resets all three kinds of stored
     * state.
     */
    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
        mUserOperationPairs.clear();
        mUserTransactionPairs.clear();
        mKYCSessionId = null;
    }

    /**
     * Opens MainActivity as a launcher entry; NEW_TASK is needed because the start does not come
     * from an activity.
     */
    private PendingIntent getIntentForOpeningTransactions(PCUser user,
                                                          String transactionId,
                                                          String operationId) {
        Intent activity = new Intent(PayControlApplication.getInstance(), MainActivity.class);
        activity.setAction(Intent.ACTION_MAIN);
        activity.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("data_user", user);
        activity.putExtra("data_is_from_notification", true);
        if (transactionId != null) activity.putExtra("data_transaction_id", transactionId);
        if (operationId != null) activity.putExtra("data_operation_id", operationId);
        // Java writes a null as "null" in the concatenation: user "u1" with only operation "op5"
        // hashes "u1nullop5", so each user, transaction and operation combination gets its own
        // request code.
        return PendingIntent.getActivity(PayControlApplication.getInstance(), (user.getUserId() + transactionId + operationId).hashCode(), activity, PENDING_INTENT_FLAGS);
    }

    /**
     * Keyed by the session id hash, so each session has its own PendingIntent, and reposting for a
     * session refreshes its extras.
     */
    private PendingIntent getIntentForOpeningKYCSession(KYCSession session) {
        Intent activity = new Intent(PayControlApplication.getInstance(), MainActivity.class);
        activity.setAction(Intent.ACTION_MAIN);
        activity.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("data_is_from_notification", true);
        activity.putExtra("data_kyc_session_id", session.getSessionId());
        return PendingIntent.getActivity(PayControlApplication.getInstance(), session.getSessionId().hashCode(), activity, PENDING_INTENT_FLAGS);
    }

    /**
     * Shared base for every notification here: setOnlyAlertOnce keeps a repost under the same tag
     * and id from alerting again, and auto-cancel removes the notification once tapped.
     */
    private NotificationCompat.Builder getPayControlNotification(String channel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(PayControlApplication.getInstance(), channel);
        builder.setSmallIcon(R.mipmap.icon_push)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        return builder;
    }

    private void showNotificationKYCSessionStatusChanged(KYCSession session, KYCSession.ExtendedSessionStatus status) {
        // Saved before posting so getKYCSessionId names the session on screen; the session id is
        // also the tag, so each session keeps its own notification.
        mKYCSessionId = session.getSessionId();

        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_KYC);

        builder.setContentTitle(getString(R.string.common_title_online_registration));
        builder.setContentText(getString(TextTools.getKYCSessionStatus(session, status)));
        builder.setContentIntent(getIntentForOpeningKYCSession(session));

        mNotificationManager.notify(session.getSessionId(), KYC_SESSION_STATUS_CHANGES_NOTIFICATION_ID, builder.build());
    }

    private void showNotificationNewOperation(PCUser user, Operation op, int bellResId) {
        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_OPERATIONS);

        builder.setContentTitle(TextTools.name(user));

        // Detailed form only for exactly one item: a non-null op with bellResId 1 shows its
        // reference and opens it by id, while a null op or bellResId 3 shows the plural text for 3
        // and opens the app without ids.
        if (op != null && bellResId == 1) {
            String text = op.getReference();
            CharSequence message = text;
            if (message != null) {
                // The reference goes through getTextWithMarkDown only when the operation's state
                // equals ContentFormat.markdown; otherwise the raw string is shown.
                if (op.getState() == ContentFormat.markdown) {
                    message = TextTools.getTextWithMarkDown(text);
                }
                builder.setContentText(getString(R.string.notification_message_operation_available) + ":\n" + message);
                // BigTextStyle lets the expanded notification show the whole multi-line text that
                // the collapsed line cuts off.
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.notification_message_operation_available) + ":\n" + message));
            } else {
                builder.setContentText(getString(R.string.notification_message_operation_available));
            }
            // Stored only in the detailed branch; the plural branch leaves any earlier entry for
            // the user in place.
            mUserOperationPairs.put(user.getUserId(), op);
            builder.setContentIntent(getIntentForOpeningTransactions(user, null, op.getId()));
        } else {
            builder.setContentText(getQuantityString(R.plurals.notification_message_operations_available, bellResId));
            builder.setContentIntent(getIntentForOpeningTransactions(user, null, null));
        }

        mNotificationManager.notify(user.getUserId(), NEW_OPERATION_NOTIFICATION_ID, builder.build());
    }

    private void showNotificationNewTransaction(PCUser user, Transaction tx, int bellResId) {
        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_TRANSACTIONS);

        builder.setContentTitle(TextTools.name(user));

        if (tx != null && bellResId == 1) {
            CharSequence preview = TextTools.getTransactionPreview(tx);
            if (preview != null) {
                builder.setContentText(getString(R.string.notification_message_transaction_available) + ":\n" + preview);
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.notification_message_transaction_available) + ":\n" + preview));
            } else {
                builder.setContentText(getString(R.string.notification_message_transaction_available));
            }
            builder.setContentIntent(getIntentForOpeningTransactions(user, tx.getId(), null));
            // Stored so processTransaction can check that a tapped button still refers to this
            // transaction; a later transaction for the same user replaces the entry, and buttons
            // on the older notification then do nothing.
            mUserTransactionPairs.put(user.getUserId(), tx);

            // Transactions with attachments (except CSR) get no quick actions
            if (tx.hasData() && tx.getKind() != Transaction.TransactionKind.CSR) {
                // Such a transaction is marked with the attachment icon and can only be reached
                // through the content intent into the app.
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_notification_attachment));
            } else {
                // Both buttons are broadcasts (openActivity false) that carry the user and
                // transaction id processTransaction expects.
                PendingIntent confirmIntent = createActionPendingIntent(ACTION_CONFIRM_TRANSACTION, user, tx.getId(), false);
                PendingIntent declineIntent = createActionPendingIntent(ACTION_DECLINE_TRANSACTION, user, tx.getId(), false);
                builder.addAction(new NotificationCompat.Action(R.drawable.icon_checked,
                        getString(R.string.notification_action_confirm), confirmIntent));
                builder.addAction(new NotificationCompat.Action(R.drawable.icon_decline,
                        getString(R.string.notification_action_decline), declineIntent));
            }
        } else {
            builder.setContentText(getQuantityString(R.plurals.notification_message_transactions_available, bellResId));
            builder.setContentIntent(getIntentForOpeningTransactions(user, null, null));
        }

        // Every transaction notice here uses this tag and id, so later progress, result and error
        // messages replace this notification.
        mNotificationManager.notify(user.getUserId(), NEW_TRANSACTION_NOTIFICATION_ID, builder.build());
    }

    /**
     * Entry point for a confirm or decline tap. Checks run in order: nothing in flight, a known
     * action, then a stored transaction for the user with the same id; any failed check logs and
     * returns without changing notifications.
     */
    public void processTransaction(PCUser user, String txId, String action) {
        ms("processTransaction()");

        try {
            if (mIsCurrentlyProcessingTransaction) {
                i("Already processing transaction, cancelling");
                return;
            }

            if (!(action.equals(ACTION_CONFIRM_TRANSACTION) ||
                    action.equals(ACTION_DECLINE_TRANSACTION))) {
                e("Unknown action " + action);
                return;
            }

            Transaction tx = mUserTransactionPairs.get(user.getUserId());
            // Rejects a stale button: with "t2" stored, a tap for "t1" from a replaced
            // notification is ignored.
            if (tx == null || !tx.getId().equals(txId)) {
                e("No transaction found for " + TextTools.name(user)
                        + " with given id " + txId);
                return;
            }

            // Set before the SDK call so a second tap during the request is dropped; each SDK
            // callback clears it.
            mIsCurrentlyProcessingTransaction = true;
            ProtectionMethod pm = SharedData.getInstance().getProtectionMethodForUser(user);

            // Users without their own protection method are unlocked with the default password
            if (!user.isReadyToSign()
                    && (pm == null || pm.getType() == null
                    || pm.getType() == ProtectionMethod.Type.DefaultPassword)) {
                // The result of submitPassword is only logged; whether signing goes ahead depends
                // solely on the isReadyToSign check that follows.
                i("Default password submitted with result: " + PCUsersManager.submitPassword(user, "11111111"));
            }

            if (user.isReadyToSign()) {
                i("PCUser is ready to sign, try to process transaction instantly");

                // The in-progress text replaces the transaction notification and removes its
                // buttons, so they cannot be pressed again during the request.
                showNotificationTransactionIsBeingProcessed(user, action);

                if (action.equals(ACTION_CONFIRM_TRANSACTION)) {
                    TransactionsManager.signTransaction(user, tx, new ExtendedCallback() {
                        @Override
                        public void success() {
                            i("Transaction is confirmed");
                            mIsCurrentlyProcessingTransaction = false;
                            // The user is remembered for scoring only on success, never on an
                            // error.
                            SharedData.getInstance()
                                    .rememberLastUsedUserForScoring(user);
                            showNotificationTransactionIsProcessed(user, action);
                        }

                        // On failure the flag is cleared as well, so a later tap can start a new
                        // request; the error notice replaces the progress text.
                        @Override
                        public void error(PCError error, ApiError apiError, ByteCallback chalenge) {
                            mIsCurrentlyProcessingTransaction = false;
                            showNotificationTransactionFailedToBeProcessed(user, error, apiError, action);
                        }
                    });
                } else {
                    TransactionsManager.declineTransaction(user, tx, new StatusCallback() {
                        @Override
                        public void success() {
                            i("Transaction is declined");
                            mIsCurrentlyProcessingTransaction = false;
                            SharedData.getInstance().rememberLastUsedUserForScoring(user);
                            showNotificationTransactionIsProcessed(user, action);
                        }

                        @Override
                        public void error(PCError error, ApiError apiError, DeclineInfo declineInfo) {
                            // Same handling as the signing error: flag cleared, error notice
                            // posted under the transaction notification id.
                            mIsCurrentlyProcessingTransaction = false;
                            showNotificationTransactionFailedToBeProcessed(user, error, apiError, action);
                        }
                    });
                }
            } else {
                i("PCUser is not ready to sign, redirecting to the app");
                // No request is made in this branch, so the flag is cleared at once.
                mIsCurrentlyProcessingTransaction = false;
                // Below API 31 the activity is started directly from here. From API 31 the
                // platform stops activities from being started by a broadcast fired from a
                // notification action, so the notification is replaced by one whose button opens
                // MainActivity itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    startActivityForOldPlatforms(action, user, txId);
                } else {
                    NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_TRANSACTIONS);

                    builder.setContentTitle(TextTools.name(user));
                    builder.setContentIntent(getIntentForOpeningTransactions(user, null, null));

                    String actionTitle;
                    int actionIconResource;
                    if (action.equals(ACTION_CONFIRM_TRANSACTION)) {
                        builder.setContentText(getString(R.string.notification_label_confirm_in_app));
                        actionTitle = getString(R.string.notification_action_confirm_in_app);
                        actionIconResource = R.drawable.icon_checked;
                    } else {
                        builder.setContentText(getString(R.string.notification_label_decline_in_app));
                        actionTitle = getString(R.string.notification_action_decline_in_app);
                        actionIconResource = R.drawable.icon_decline;
                    }
                    // openActivity true turns this into a getActivity PendingIntent carrying the
                    // confirm or decline operation type.
                    PendingIntent pi = createActionPendingIntent(action, user, tx.getId(), true);
                    NotificationCompat.Action act = new NotificationCompat.Action(actionIconResource, actionTitle, pi);
                    builder.addAction(act);

                    mNotificationManager.notify(user.getUserId(), NEW_TRANSACTION_NOTIFICATION_ID,
                            builder.build());
                }
            }
        } catch (Exception e) {
            e("Caught exception while trying to process transaction", e);
        }
    }

    /**
     * Opens MainActivity with the user, transaction id and operation type so the app can finish
     * the confirm or decline itself.
     */
    @SuppressLint("MissingPermission")
    private void startActivityForOldPlatforms(String action, PCUser user, String txId) {
        Intent activity = new Intent(PayControlApplication.getInstance(), MainActivity.class);
        activity.setAction(Intent.ACTION_MAIN);
        activity.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("data_user", user);
        activity.putExtra("data_transaction_id", txId);
        activity.putExtra("data_operation_type", action.equals(ACTION_CONFIRM_TRANSACTION)
                ? OperationType.OPERATION_TYPE_CONFIRM
                : OperationType.OPERATION_TYPE_DECLINE);
        activity.putExtra("data_is_from_notification", true);
        // Collapses the notification shade first so the started activity is not hidden behind it.
        PayControlApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        PayControlApplication.getInstance().startActivity(activity);
    }

    private void showNotificationTransactionIsBeingProcessed(PCUser user, String action) {
        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_TRANSACTIONS);

        builder.setContentTitle(TextTools.name(user));

        // Any action other than confirm gets the declining text, matching the decline call made
        // afterwards.
        if (action.equals(ACTION_CONFIRM_TRANSACTION)) {
            builder.setContentText(getString(R.string.notification_message_transaction_confirmation_progress));
        } else {
            builder.setContentText(getString(R.string.notification_message_transaction_declination_progress));
        }

        mNotificationManager.notify(user.getUserId(), NEW_TRANSACTION_NOTIFICATION_ID, builder.build());
    }

    private void showNotificationTransactionIsProcessed(PCUser user, String action) {
        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_TRANSACTIONS);

        builder.setContentTitle(TextTools.name(user));

        if (action.equals(ACTION_CONFIRM_TRANSACTION)) {
            builder.setContentText(getString(R.string.notification_message_transaction_confirmed));
        } else {
            builder.setContentText(getString(R.string.notification_message_transaction_declined));
        }
        // The system removes this notice after 10000 ms, that is 10 seconds, if it is not tapped
        // first.
        builder.setTimeoutAfter(10000L);

        // Tapping sends ACTION_CANCEL_NOTIFICATION to NotificationActionsReceiver with the user id
        // and the transaction notification id; the request code is the user id hash, one per user.
        Intent cancel = new Intent(PayControlApplication.getInstance(), NotificationActionsReceiver.class);
        cancel.setAction(ACTION_CANCEL_NOTIFICATION);
        cancel.putExtra("data_user_id", user.getUserId());
        cancel.putExtra("data_notification_id", NEW_TRANSACTION_NOTIFICATION_ID);
        builder.setContentIntent(PendingIntent.getBroadcast(PayControlApplication.getInstance(), user.getUserId().hashCode(), cancel,
                PENDING_INTENT_FLAGS));

        mNotificationManager.notify(user.getUserId(), NEW_TRANSACTION_NOTIFICATION_ID, builder.build());
    }

    private void showNotificationTransactionFailedToBeProcessed(PCUser user,
                                                                PCError error,
                                                                ApiError apiError,
                                                                String initialAction) {

        NotificationCompat.Builder builder = getPayControlNotification(NOTIFICATION_CHANNEL_TRANSACTIONS);

        builder.setContentTitle(TextTools.name(user));

        String message;
        if (initialAction.equals(ACTION_CONFIRM_TRANSACTION)) {
            // The SDK error is preferred; apiError is used only when error is null.
            message = getString(R.string.notification_error_transaction_not_confirmed,
                    TextTools.getErrorText(error == null ? apiError : error));
        } else {
            message = getString(R.string.notification_error_transaction_not_declined,
                    TextTools.getErrorText(error == null ? apiError : error));
        }
        builder.setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Tapping opens the app for this user with neither a transaction id nor an operation id.
        builder.setContentIntent(getIntentForOpeningTransactions(user, null, null));

        mNotificationManager.notify(user.getUserId(), NEW_TRANSACTION_NOTIFICATION_ID, builder.build());
    }
}
