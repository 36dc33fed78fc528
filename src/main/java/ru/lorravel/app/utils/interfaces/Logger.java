/*
 * Mixin interface whose default methods each forward to the matching LoggerDefaults method,
 * passing this so the output carries the implementer's tag. An implementer that overrides one
 * method can still call LoggerDefaults to get the default behaviour.
 */
package ru.lorravel.app.utils.interfaces;

import logging.LoggerDefaults;

import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Logging mixin: each method logs under the app's tag, prefixed with {@link #tag()}.
 */
public interface Logger {
    default void v(String message) {
        LoggerDefaults.v(this, message);
    }

    default void d(String message) {
        LoggerDefaults.d(this, message);
    }

    default void i(String message) {
        LoggerDefaults.i(this, message);
    }

    default void w(String message) {
        LoggerDefaults.w(this, message);
    }

    default void w(String message, Throwable throwable) {
        LoggerDefaults.w(this, message, throwable);
    }

    default void e(String message) {
        LoggerDefaults.e(this, message);
    }

    default void e(String message, Throwable throwable) {
        LoggerDefaults.e(this, message, throwable);
    }

    default void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }

    /** Method start. */
    default void ms(String methodName) {
        LoggerDefaults.ms(this, methodName);
    }

    /** Method finish. */
    default void mf(String methodName) {
        LoggerDefaults.mf(this, methodName);
    }

    /**
     * Overriding this changes the prefix of every message the logger writes, because
     * LoggerDefaults builds each text from it.
     */
    default String tag() {
        return LoggerDefaults.tag(this);
    }
}
