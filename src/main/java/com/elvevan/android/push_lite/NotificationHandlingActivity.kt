/*
 * Shows no screen. On creation or on a new intent, it reads the PushAction stored under "action"
 * and asks PushBroadcastReceiver to hide that message, then finishes at once.
 */
package com.elvevan.android.push_lite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.notification.entity.PushAction
import com.elvevan.android.push_lite.repo.config.Configuration
import javax.inject.Inject

class NotificationHandlingActivity : Activity() {

    @Inject
    lateinit var configuration: Configuration

    init {
        DaggerInjector.getOrCreateLibComponent(this).inject(this)
    }

    private fun processIntent() {
        // Missing extras or a missing action end the call silently; the activity still finishes.
        val extras = this.intent?.extras ?: return
        val action = extras.getParcelable<PushAction>("action") ?: return
        PushBroadcastReceiver.hideMessage(applicationContext, configuration.permissionsPrefix, action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        processIntent()
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent()
        finish()
    }
}
