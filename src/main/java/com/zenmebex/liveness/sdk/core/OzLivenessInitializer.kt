/*
 * Registers the SDK with AndroidX App Startup: create runs CoreInternal.init with the given
 * context and returns the LivenessSdk object, with no other initializers required first.
 */
package com.zenmebex.liveness.sdk.core

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import sdk.liveness.session.LivenessSdk

/**
 * Initializes [LivenessSdk] and its internal components.
 */
@Keep
class OzLivenessInitializer : Initializer<LivenessSdk> {
    override fun create(context: Context): LivenessSdk {
        CoreInternal.init(context)
        return LivenessSdk
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
