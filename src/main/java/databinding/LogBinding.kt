/*
 * Inflates the log screen and resolves its text, scroll and button views once; a missing id throws
 * from !! at construction.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.lorravel.app.R

/**
 * The views of layout/log.xml.
 */
class LogBinding private constructor(val root: LinearLayout) {
    val logText: TextView = root.findViewById<TextView>(R.id.log_text)!!
    val scrollView: ScrollView = root.findViewById<ScrollView>(R.id.scroll_view)!!
    val clearButton: Button = root.findViewById<Button>(R.id.clear_button)!!
    val copyButton: Button = root.findViewById<Button>(R.id.copy_button)!!

    companion object {
        /**
         * The root is detached, with a null parent, and must be a LinearLayout or the cast fails.
         */
        fun inflate(inflater: LayoutInflater) = LogBinding(inflater.inflate(R.layout.log, null, false) as LinearLayout)
    }
}
