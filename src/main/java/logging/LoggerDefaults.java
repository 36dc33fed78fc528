/*
 * Static bodies behind the Logger interface's default methods. Each one writes to logcat under the
 * single TAG, at the level its name gives. The message is prefixed with the logger's tag() and a
 * colon, so an override of tag() changes that prefix everywhere. ms and mf log a method's start
 * and finish at debug level.
 */
package logging;

import android.util.Log;

import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * The bodies of {@link Logger}'s default methods, for classes that override them and still log the
 * default way. Everything goes to logcat under the tag PCAPP (the one the app's log file keeps).
 */
public final class LoggerDefaults {
    public static final String TAG = "PCAPP";

    private LoggerDefaults() {
    }

    private static String text(Logger logger, String message) {
        return logger.tag() + ": " + message;
    }

    public static void v(Logger logger, String message) {
        Log.v(TAG, text(logger, message));
    }

    public static void d(Logger logger, String message) {
        Log.d(TAG, text(logger, message));
    }

    public static void i(Logger logger, String message) {
        Log.i(TAG, text(logger, message));
    }

    public static void w(Logger logger, String message) {
        Log.w(TAG, text(logger, message));
    }

    public static void w(Logger logger, String message, Throwable throwable) {
        Log.w(TAG, text(logger, message), throwable);
    }

    public static void e(Logger logger, String message) {
        Log.e(TAG, text(logger, message));
    }

    public static void e(Logger logger, String message, Throwable throwable) {
        Log.e(TAG, text(logger, message), throwable);
    }

    public static void e(Logger logger, SdkError error) {
        // A null error logs as "null error" rather than throwing; otherwise the text reads "error
        // <type>: <message>".
        Log.e(TAG, text(logger, error == null ? "null error" : "error " + error.getType() + ": " + error.getMessage()));
    }

    public static void ms(Logger logger, String methodName) {
        Log.d(TAG, text(logger, methodName + " started"));
    }

    public static void mf(Logger logger, String methodName) {
        Log.d(TAG, text(logger, methodName + " finished"));
    }

    public static String tag(Logger logger) {
        // This uses the runtime class's simple name, which is empty for an anonymous class and
        // leaves just ": " before the message.
        return logger.getClass().getSimpleName();
    }
}
