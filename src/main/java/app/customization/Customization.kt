package app.customization

import android.graphics.Color
import android.graphics.Typeface
import config.ShapeConfig
import ru.lorravel.app.R

/**
 * How the camera screen looks; every part has a default.
 */
class Customization(
    val dialogStyle: DialogStyle = DialogStyle(),
    val closeButton: CloseButton = CloseButton(),
    val textStyle: TextStyle = TextStyle(),
    val versionTextStyle: VersionTextStyle = VersionTextStyle(),
    val faceFrame: FaceFrame = FaceFrame(),
) {
    /** theme 0 keeps the activity's own dialog theme. */
    class DialogStyle(val theme: Int = 0)

    class CloseButton(val iconRes: Int = R.drawable.liveness_close)

    /** A null value keeps the layout's own. */
    class TextStyle(
        val color: Int? = null,
        val typeface: Typeface? = null,
        val size: Int? = null,
        val spacing: Float? = null,
    )

    class VersionTextStyle(val color: Int = Color.LTGRAY)

    /** Sizes in dp. */
    class FaceFrame(
        val cornerRadius: Float = 16f,
        val strokeWidth: Float = 3f,
        val validColor: Int = Color.GREEN,
        val invalidColor: Int = Color.RED,
        val shape: ShapeConfig.Shape = ShapeConfig.Shape.OVAL,
    )
}
