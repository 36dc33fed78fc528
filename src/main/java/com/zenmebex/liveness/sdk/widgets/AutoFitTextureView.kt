package com.zenmebex.liveness.sdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView
import android.view.View
import app.journal.JournalLogger

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    TextureView(context, attrs, defStyle) {

    /**
     * Null means no ratio, so the view takes whatever size its parent offers.
     */
    private var aspectRatio: Size? = null

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     * A zero width or height removes the ratio.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        // A zero part stores null, which onMeasure treats as no ratio. Negative parts were
        // rejected above.
        aspectRatio =
            Size(
                width,
                height
            ).takeIf { it.width > 0 && it.height > 0 }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val parent = parent as? View
        // Scales the view so its laid-out height fills the parent's height. For example, 1440 px
        // inside a 1920 px parent gives 1.333. Without a ratio or a View parent, the scale resets
        // to 1.
        val previewScale = if (parent == null || aspectRatio == null)
            1f
        else parent.height.toFloat() / (bottom - top)
        if (scaleX != previewScale || scaleY != previewScale) {
            JournalLogger.logMessage("FaceCheckKit", "  preview scale - $previewScale")
            scaleX = previewScale
            scaleY = previewScale
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == null) {
            setMeasuredDimension(width, height)
        } else {
            // Cross-multiplied to avoid division, this is true when the offered box is narrower
            // than the ratio. With 3:4 in 1080x2400, 4*1080 < 3*2400, so height becomes 1440.
            // Integer division truncates.
            val widthAdaptedToHeight = aspectRatio!!.height * width < aspectRatio!!.width * height
            if (widthAdaptedToHeight) {
                setMeasuredDimension(width, aspectRatio!!.height * width / aspectRatio!!.width)
            } else {
                setMeasuredDimension(aspectRatio!!.width * height / aspectRatio!!.height, height)
            }
        }
    }

}
