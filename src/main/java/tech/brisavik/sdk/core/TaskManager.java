/*
 * Keeps a static registry of running PayTask objects and maps API methods to task categories.
 * startTask wraps a thread in a PayTask, registers it and starts it; removeTasksById, stopTask and
 * stopAllTasks take tasks out again. Every method that touches the shared list is synchronized on
 * the class, so these calls do not interleave. toTaskType reads no shared state.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue", "FieldCanBeLocal"})
public class TaskManager {

    public enum TaskType {
        AUTOSIGNER, AUTOSIGNER_CONFIRM_TRANSACTION, AUTOSIGNER_GET_TRANSACTIONS,
        LOAD_OPERATION_LIST, LOAD_OPERATION, PROCESS_OPERATION,
        LOAD_TRANSACTION_LIST, LOAD_TRANSACTION, PROCESS_TRANSACTION,
        REGISTER_USER, RENEW_USER, EXTENDED_AUTH, UPDATE_USER, PKI, SYSTEM, UNDEFINED
    }

    private static final String TAG = "PCTasksManager";

    // Shared by all callers and accessed only inside the synchronized methods.
    private static List<PayTask> tasks = new ArrayList<>();

    // If creating or starting the task throws, the caller gets a new PayTask built with no
    // arguments instead of an exception.
    static synchronized PayTask startTask(Thread target, TaskType type) {
        try {
            PayTask newTask = new PayTask(target, type);
            // The add happens inside this log argument, so this line must stay when logging is
            // changed.
            PcLogger.verbose(TAG, "Adding a new task to task queue: " + tasks.add(newTask));
            PcLogger.verbose(TAG, "Queue size after adding a task: " + tasks.size());
            newTask.start();
            return newTask;
        } catch (Exception e) {
            PcLogger.error(TAG, "Task wasn't added to queue. Exception caught", e);
            return new PayTask();
        }
    }

    // Groups several API methods, including older and newer variants of the same call, under one
    // category; any method not listed yields UNDEFINED.
    static TaskType toTaskType(ApiRequest.ApiMethod method) {
        switch (method) {
            case METHOD_ACTIVATION_CODE_INCORRECT:
            case METHOD_EVENT_V3:
            case METHOD_HEALTH_CHECK:
            case METHOD_HIGH_RISK_APPS_DETECTED:
            case METHOD_INVALID_PASSWORD:
            case METHOD_ROOT_DETECTED:
                return TaskType.SYSTEM;
            case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                return TaskType.AUTOSIGNER_GET_TRANSACTIONS;
            case METHOD_GET_SCORING_SETTINGS:
            case METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY:
                return TaskType.AUTOSIGNER;
            case METHOD_AUTOCONFIRM_TRANSACTION_V3:
                return TaskType.AUTOSIGNER_CONFIRM_TRANSACTION;
            case METHOD_GET_TRANSACTION_DATA:
            case METHOD_GET_BINARY_DATA_V3:
            case METHOD_GET_TRANSACTION_DATA_V3:
            case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                return TaskType.LOAD_TRANSACTION;
            case METHOD_GET_TRANSACTIONS:
            case METHOD_GET_TRANSACTIONS_V3:
                return TaskType.LOAD_TRANSACTION_LIST;
            case METHOD_CONFIRM_TRANSACTION:
            case METHOD_CONFIRM_TRANSACTION_V3:
            case METHOD_DECLINE_TRANSACTION:
            case METHOD_DECLINE_TRANSACTION_V3:
                return TaskType.PROCESS_TRANSACTION;
            case METHOD_GET_OPERATION_DATA_V4:
                return TaskType.LOAD_OPERATION;
            case METHOD_PROCESS_OPERATION_V4:
                return TaskType.PROCESS_OPERATION;
            case METHOD_GET_OPERATIONS_V4:
                return TaskType.LOAD_OPERATION_LIST;
            case METHOD_REGISTER:
            case METHOD_REGISTER_DEVICE:
            case METHOD_REGISTER_FINGERPRINT:
            case METHOD_REGISTER_PUBLIC_KEY:
                return TaskType.REGISTER_USER;
            case METHOD_KEY_RENEW_CHALLENGE_V4:
            case METHOD_KEY_RENEW_RESPONSE_V4:
                return TaskType.RENEW_USER;
            case METHOD_GET_TEMPLATES_V3:
            case METHOD_REMOTE_TEMPLATES_V3:
                return TaskType.EXTENDED_AUTH;
            case METHOD_KEY_UPDATE_V4:
                return TaskType.UPDATE_USER;
            case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                return TaskType.PKI;
            default:
                return TaskType.UNDEFINED;
        }
    }

    // Removes every task whose thread has this id, not just the first, using the iterator so that
    // removal during the loop is allowed.
    static synchronized void removeTasksById(final long threadId) {
        Iterator<PayTask> i = tasks.iterator();
        while (i.hasNext()) {
            PayTask task = i.next();
            if (task.thread.getId() == threadId) {
                PcLogger.verbose(TAG, "Removing task " + task);
                i.remove();
            }
        }
    }

    /**
     * Stop certain task
     *
     * @param task Task handle object that has to be stopped
     */
    public static synchronized void stopTask(PayTask task) {
        // Tasks not in the registry are left untouched and are not stopped.
        if (tasks.contains(task)) {
            PcLogger.verbose(TAG, "task " + task + " found in task queue");
            task.stop();
            tasks.remove(task);
        }
    }

    /**
     * Stops all the running SDK tasks and removes them from the queue
     */
    public static synchronized void stopAllTasks() {
        PcLogger.verbose(TAG, "Stopping all the tasks");
        // Each task is stopped before the list is cleared; the enhanced for loop works here
        // because nothing is removed until clear.
        for (PayTask task : tasks) {
            task.stop();
        }
        tasks.clear();
    }
}
