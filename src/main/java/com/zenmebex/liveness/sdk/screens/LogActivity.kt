/*
 * Shows the journal's file log in a scrollable text view, scrolled to the end, with buttons to
 * clear the log or copy it to the clipboard. onCreate reads the file once, so the text shown is a
 * snapshot taken when the screen opens.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import app.core.BasePermissionActivity
import databinding.LogBinding
import app.journal.JournalLogger
import app.background.BackgroundTasks

internal class LogActivity : BasePermissionActivity() {
    private fun clearLog(binding: LogBinding, view: View) {
        JournalLogger.instance.clearFileLog()
        // The shown text is emptied as well, since the view would otherwise keep the old contents
        // after the file is cleared.
        binding.logText.text = ""
    }

    private fun copyLog(activity: LogActivity, binding: LogBinding, view: View) {
        try {
            val clipboard = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("log", binding.logText.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A failure only prints the stack trace, and no toast is shown.
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = LogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.logText.text = JournalLogger.instance.readFileLog()
        // The scroll is queued rather than done here so that it runs after onCreate, once the new
        // text is in place.
        BackgroundTasks.runDelayed(1L, ScrollToBottom(binding))
        binding.clearButton.setOnClickListener { clearLog(binding, it) }
        binding.copyButton.setOnClickListener { copyLog(this, binding, it) }
    }
}
