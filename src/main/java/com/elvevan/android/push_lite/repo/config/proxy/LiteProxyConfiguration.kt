/*
 * Obtains its Configuration by field injection from the library component, then always asks it for
 * the "gcm" push client whatever pnsName is passed.
 */
package com.elvevan.android.push_lite.repo.config.proxy

import android.content.Context
import com.elvevan.android.push_lite.PushClient
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.repo.config.Configuration
import javax.inject.Inject

internal class LiteProxyConfiguration(context: Context) : ProxyConfiguration {

    @Inject
    lateinit var configuration: Configuration

    /**
     * getPushClient reads the lateinit field, which throws if it was never injected, so injection
     * has to happen during construction.
     */
    init {
        val component = DaggerInjector.getOrCreateLibComponent(context)
        component.inject(this)
    }

    override fun getPushClient(pnsName: String): PushClient {
        return configuration.getPushClient("gcm")
    }
}
