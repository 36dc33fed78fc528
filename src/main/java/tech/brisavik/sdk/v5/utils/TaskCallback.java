/*
 * Default task hooks for the callbacks extending it: onTaskCreated passes the callback and PayTask
 * to CallbackUtils.bindTaskCallback, while onTaskCancelled passes the callback alone to
 * bindCallback.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PayTask;

public interface TaskCallback {
    default void onTaskCreated(PayTask task) {
        CallbackUtils.bindTaskCallback(this, task);
    }

    default void onTaskCancelled() {
        CallbackUtils.bindCallback(this);
    }
}
