/*
 * Gets its eventHandler from the push component during init. The handler must be injected before
 * getLibEventHandler is called.
 */
package com.elvevan.android.push_lite.event

import android.content.Context
import com.elvevan.android.push_lite.di.DaggerInjector

internal class PushSettingsManager(context: Context) : SettingsManager {

    init {
        DaggerInjector
            .getOrCreatePushComponent(context)
            .inject(this)
    }

    lateinit var eventHandler: EventHandler

    override fun getLibEventHandler(): EventHandler = eventHandler
}
