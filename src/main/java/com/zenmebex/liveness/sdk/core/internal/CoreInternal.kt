/*
 * Holds process-wide SDK settings as mutable fields, along with the application context. init
 * stores that context once, and the context property hands it out afterwards. Reading context
 * before init has run throws.
 */
package com.zenmebex.liveness.sdk.core.internal

import android.content.Context
import android.util.Size
import androidx.annotation.Keep
import com.zenmebex.liveness.sdk.security.CryptoModule
import com.zenmebex.liveness.sdk.security.model.GetABTestingConfigurationResponse
import app.background.BackgroundTasks
import app.storage.ComponentInitializer
import java.util.Locale

/**
 * A wrapper providing access to global SDK resources and settings.
 */
internal object CoreInternal {

    var debugMode = false
    var enabled = false
    var logLevel: LogLevel? = null
    var attemptsCount: GetABTestingConfigurationResponse.AttemptsCount? = null

    var strictMode = false
    var attemptLimit: Int? = null
    var videoBitRate: Int? = null
    var context: Context
        get() = appContext
            ?: throw RuntimeException("SDK is not initialized. Most likely, AndroidX App Startup library is misconfigured.")
        set(value) {
            appContext = value
        }

    var previewSize: Size? = null

    var ovalScale: Float? = null
    var ovalRatio: Float? = null
    var ovalSizes: GetABTestingConfigurationResponse.RelativeOvalSizes? = null
    var ovalSizes169: GetABTestingConfigurationResponse.RelativeOvalSizes? = null

    fun getOvalSizes(is169: Boolean) =
        if (is169) ovalSizes169 else ovalSizes

    /** Log level; a message of a given level is logged when that level is at or above this one. */
    @Keep
    enum class LogLevel {
        DEBUG, INFO, ERROR;

        /**
         * With DEBUG configured, shouldLog(ERROR) is true because 2 >= 0; with ERROR configured,
         * shouldLog(INFO) is false because 1 < 2.
         */
        fun shouldLog(requiredLogLevel: LogLevel) =
            requiredLogLevel.ordinal >= ordinal

        companion object {
            /**
             * Matching ignores case, so "info" gives INFO; for an unknown name valueOf throws, and
             * that becomes null.
             */
            fun parse(logLevel: String) =
                runCatching { valueOf(logLevel.uppercase(Locale.ROOT)) }.getOrNull()
        }
    }

    private var appContext: Context? = null

    /**
     * Reads give 10_000_000 while nothing is assigned, and assigning null brings that default
     * back.
     */
    internal var sizeLimit: Int? = null
        get() = field ?: 10_000_000

    fun init(context: Context) {
        // CryptoModule.initialize runs on every call, before the check. Only the first call stores
        // the application context and starts ComponentInitializer as a background task with an
        // empty completion callback.
        CryptoModule.initialize()

        if (appContext == null) {
            appContext = context.applicationContext
            BackgroundTasks.execute({
                ComponentInitializer.initialize(context)
            }, {})
        }
    }
}
