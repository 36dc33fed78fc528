/*
 * Static hooks called by TaskCallback's default methods, with the callback, and on creation also
 * the PayTask.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PayTask;

public final class CallbackUtils {

    public static void bindTaskCallback(TaskCallback callback, PayTask task) {
    }

    public static void bindCallback(TaskCallback callback) {
    }
}
