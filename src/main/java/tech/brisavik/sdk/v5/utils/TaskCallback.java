package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PayTask;

/**
 * onTaskCreated hands over the PayTask; onTaskCancelled takes no arguments.
 */
public interface TaskCallback {
    void onTaskCreated(PayTask task);

    void onTaskCancelled();
}
