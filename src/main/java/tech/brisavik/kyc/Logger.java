/*
 * Thin wrapper over android.util.Log that logs everything under one fixed tag and moves the
 * caller's tag into the message as a bracketed prefix. Each of the five levels has a plain form
 * and a form that also passes a Throwable.
 */
package tech.brisavik.kyc;

import android.util.Log;

class Logger {
    /**
     * For example, tag Utilities with message X is logged under PCKYC as "[Utilities] X".
     */
    private static final String TAG = "PCKYC";

    protected static void d(String tag, String message)
    {
        Log.d(TAG, "[" + tag + "] " + message);
    }

    protected static void e(String tag, String message)
    {
        Log.e(TAG, "[" + tag + "] " + message);
    }

    protected static void i(String tag, String message)
    {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    protected static void v(String tag, String message)
    {
        Log.v(TAG, "[" + tag + "] " + message);
    }

    protected static void w(String tag, String message)
    {
        Log.w(TAG, "[" + tag + "] " + message);
    }

    protected static void d(String tag, String message, Throwable tr)
    {
        Log.d(TAG, "[" + tag + "] " + message, tr);
    }

    protected static void e(String tag, String message, Throwable tr)
    {
        Log.e(TAG, "[" + tag + "] " + message, tr);
    }

    protected static void i(String tag, String message, Throwable tr)
    {
        Log.i(TAG, "[" + tag + "] " + message, tr);
    }

    protected static void v(String tag, String message, Throwable tr)
    {
        Log.v(TAG, "[" + tag + "] " + message, tr);
    }

    protected static void w(String tag, String message, Throwable tr)
    {
        Log.w(TAG, "[" + tag + "] " + message, tr);
    }
}
