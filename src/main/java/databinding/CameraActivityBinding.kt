/*
 * Inflates the camera screen's layout and looks up each of its views once, at construction. Every
 * lookup ends in !!, so a missing id makes the binding fail at once rather than later.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import ru.lorravel.app.R

/**
 * The views of layout/camera_activity.xml.
 */
class CameraActivityBinding private constructor(val root: FrameLayout) {
    val textureView: AutoFitTextureView = root.findViewById<AutoFitTextureView>(R.id.texture_view)!!
    val ozOval: OzOvalView = root.findViewById<OzOvalView>(R.id.oz_oval)!!
    val scanHint: TextView = root.findViewById<TextView>(R.id.scan_hint)!!
    val hintText: TextView = root.findViewById<TextView>(R.id.hint_text)!!
    val debugPanel: TextView = root.findViewById<TextView>(R.id.debug_panel)!!
    val backButton: ImageView = root.findViewById<ImageView>(R.id.back_button)!!
    val watermark: ImageView = root.findViewById<ImageView>(R.id.watermark)!!
    val versionText: TextView = root.findViewById<TextView>(R.id.version_text)!!
    val logButton: Button = root.findViewById<Button>(R.id.log_button)!!

    companion object {
        /**
         * The layout is inflated with a null parent and attachToRoot false, so the caller must
         * attach root itself. The cast requires the layout's root to be a FrameLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            CameraActivityBinding(inflater.inflate(R.layout.camera_activity, null, false) as FrameLayout)
    }
}
