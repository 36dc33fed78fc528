/*
 * Specializes MessagesStorage by passing the constant "TechnicalMessages" as its second
 * constructor argument, alongside the given preferences.
 */
package com.elvevan.android.push_lite.repo.push.local.messages

import android.content.SharedPreferences

internal class TechnicalMessageStorage(sharedPreferences: SharedPreferences) : MessagesStorage(sharedPreferences, TECHNICAL_MESSAGES) {

    companion object {
        private const val TECHNICAL_MESSAGES = "TechnicalMessages"
    }
}
