/*
 * Sends SDK log messages to android.util.Log under one fixed tag and prefixes each message with
 * the caller's tag in brackets. Every method checks one of three static switches that setLevel
 * sets from a bit mask. error, warn, warning, info and errorMessage check enabled, debug checks
 * debugEnabled, and verbose checks verboseEnabled. Each method returns the Log result, or 0 when
 * the message is suppressed. All output goes through defaultLogger.
 */
package tech.brisavik.sdk.core;

import android.util.Log;

final class PcLogger {

  /**
   * All three switches start false, so nothing is logged until setLevel turns them on.
   */
  static boolean enabled = false;
  static boolean debugEnabled = false;
  static boolean verboseEnabled = false;

  static SdkLogging.Logger logger;
  /**
   * The chained assignment points both logger and defaultLogger at the same anonymous Logger when
   * the class is initialized.
   */
  static SdkLogging.Logger defaultLogger = logger = new SdkLogging.Logger() {

    @Override
    public int d(String tag, String msg) {
      // For example, d("Net", "ok") logs "[Net] ok" at debug priority.
      return Log.d("PCSDK", '[' + tag + "] " + msg);
    }

    @Override
    public int w(String tag, String msg) {
      return Log.w("PCSDK", '[' + tag + "] " + msg);
    }

    @Override
    public int e(String tag, String msg) {
      return Log.e("PCSDK", '[' + tag + "] " + msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
      return Log.e("PCSDK", '[' + tag + "] " + msg, tr);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
      return Log.w("PCSDK", '[' + tag + "] " + msg, tr);
    }

    @Override
    public int v(String tag, String msg) {
      return Log.v("PCSDK", '[' + tag + "] " + msg);
    }

    @Override
    public int i(String tag, String msg) {
      return Log.i("PCSDK", '[' + tag + "] " + msg);
    }
  };

  /**
   * Returns Log's result when logging is enabled and 0 otherwise, so callers can ignore the return
   * value either way.
   */
  static int error(String tag, String msg, Throwable tr) {
    if (enabled) {
      return defaultLogger.e(tag, msg, tr);
    }

    return 0;
  }

  static int warn(String tag, String msg, Throwable tr) {
    if (enabled) {
      return defaultLogger.w(tag, msg, tr);
    }

    return 0;
  }

  static int warning(String tag, String msg) {
    if (enabled) {
      return defaultLogger.w(tag, msg);
    }

    return 0;
  }

  static int verbose(String tag, String msg) {
    if (verboseEnabled) {
      return defaultLogger.v(tag, msg);
    }

    return 0;
  }

  static int debug(String tag, String msg) {
    if (debugEnabled) {
      return defaultLogger.d(tag, msg);
    }

    return 0;
  }

  static int info(String tag, String msg) {
    if (enabled) {
      return defaultLogger.i(tag, msg);
    }

    return 0;
  }

  // Mask bits: 1 or 4 enable logging, 2 enables debug output, 4 enables verbose output
  static void setLevel(int level) {
    // Example: level 4 sets enabled and verboseEnabled. Level 2 alone sets debugEnabled but leaves
    // enabled false, so only debug() prints.
    enabled = (level & 5) != 0;
    // Level 3 gives enabled = (3 & 5) != 0, which is true, debug on and verbose off. Level 7 turns
    // on all three switches.
    debugEnabled = (level & 2) != 0;
    verboseEnabled = (level & 4) != 0;
  }

  /**
   * The error variant without a Throwable, gated by enabled like error().
   */
  static int errorMessage(String tag, String msg) {
    if (enabled) {
      return defaultLogger.e(tag, msg);
    }

    return 0;
  }
}
