/*
 * Writes two journal entries through JournalLogger and checks that LogActivity's log_text view
 * lists both in the tag format.
 */
package com.zenmebex.liveness.sdk.screens

import android.widget.TextView
import app.journal.JournalLogger
import com.zenmebex.liveness.sdk.core.OzLivenessInitializer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lorravel.app.R

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    @Test
    fun listsJournalEntries() {
        OzLivenessInitializer().create(RuntimeEnvironment.getApplication())
        JournalLogger.logMessage("OzLivenessSDK", "first entry")
        JournalLogger.logMessage("OzLivenessSDK", "second entry")
        // The journal writes its file on its own thread.
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms, up to 5 s, for the later entry before the activity is built.
        while (!JournalLogger.readFileLog().contains("second entry") && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.log_text)!!.text.toString()
        // The log text is the failure message, so a failed check shows what was listed;
        // "OzLivenessSDK: [" expects the tag followed by a bracket.
        assertTrue(text, text.contains("OzLivenessSDK: [") && text.contains("first entry") && text.contains("second entry"))
    }
}
