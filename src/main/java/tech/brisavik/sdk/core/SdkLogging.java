/*
 * Declares Logger, whose methods match the d, w, e, v and i signatures of android.util.Log, int
 * results included.
 */
package tech.brisavik.sdk.core;

/**
 * The log sink PcLogger writes to.
 */
final class SdkLogging {
    interface Logger {
        int d(String tag, String msg);

        int w(String tag, String msg);

        int e(String tag, String msg);

        int e(String tag, String msg, Throwable tr);

        int w(String tag, String msg, Throwable tr);

        int v(String tag, String msg);

        int i(String tag, String msg);
    }
}
