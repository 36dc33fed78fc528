/*
 * Draws a camera overlay: a dim shadow over the whole view, a face frame whose outline colour
 * shows whether the face fits, and a cleared interior so whatever is behind the view shows through
 * the frame. Callers drive it through the relativeWidth, faceFitted, faceRect and
 * debugVisualization properties, each of which triggers a redraw. startScan runs a grey bar
 * animation that fires one short green full-screen flash, reported through FlashListener.
 * startCapture fades a light overlay in, and stopScan resets the bar, flash and trigger state so a
 * later scan starts fresh.
 */
package com.zenmebex.liveness.sdk.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import config.ShapeConfig
import kotlin.math.round
import kotlin.math.roundToInt
import sdk.liveness.session.LivenessSdk
import app.background.BackgroundTasks

class OzOvalView(context: Context, attrs: AttributeSet) : View(context, attrs, 0) {

    private var animatorSet: AnimatorSet? = null

    private val radius: Float = dp(LivenessSdk.config.customization.faceFrame.cornerRadius)
    /**
     * The stroke is centred on the frame path and the interior is cleared after it, which removes
     * the inner half; doubling the width leaves a visible outer band about as wide as the
     * configured value.
     */
    private val strokeWidth: Float = dp(LivenessSdk.config.customization.faceFrame.strokeWidth) * 2

    private val clearPaint: Paint
    private val flashPaint: Paint
    private val scanBarPaint: Paint
    private val debugPaint: Paint
    private val faceRectPaint: Paint
    private val ovalRect: RectF = RectF()
    private val shadowPaint: Paint
    private val overlayPaint: Paint
    private val fittedPaint: Paint
    private val notFittedPaint: Paint

    /**
     * Set by startCapture; while true, a finishing flash does not call onFlashEnd.
     */
    private var triggered = false
    private var flash = false
    /**
     * Makes sure the flash fires once per scan animator, even across several frames at position 1.
     */
    private var flashFired = false

    /**
     * Scan bar position as a fraction of the sweep range; -1 means no bar is drawn.
     */
    private var barPosition: Float = -1.0f
    /**
     * Thickness, in relativeWidth units, of the ring drawn in debug mode around the frame.
     */
    private var ringWidth: Float = 0.07f;


    init {
        // CLEAR erases pixels in this view's own layer, which is how the frame interior is punched
        // out of the shadow.
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x00000000
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        flashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = 0xFF00FF00.toInt()
            }
        scanBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = 0xFF888888.toInt()
                strokeWidth = 10F;
                alpha = 240
            }
        debugPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = 0x00ff00
                alpha = 16
            }
        faceRectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = 0xFF444444.toInt()
                strokeWidth = dp(2f)
                style = Paint.Style.STROKE
            }
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = Color.argb(100, 0, 0, 0)
            }
        overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = Color.argb(255, 220, 230, 210)
                // Stays invisible until click() animates its alpha.
                alpha = 0
            }

        fittedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                style = Paint.Style.STROKE
                strokeWidth = this@OzOvalView.strokeWidth
                color = LivenessSdk.config.customization.faceFrame.validColor
            }

        notFittedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                style = Paint.Style.STROKE
                strokeWidth = this@OzOvalView.strokeWidth
                color = LivenessSdk.config.customization.faceFrame.invalidColor
            }

        setWillNotDraw(false)
        // Draws into an offscreen layer, so the CLEAR paint erases only this view's pixels.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Frame size scales with three quarters of the view height, and the centre is the view centre,
     * since h/2 minus padding works out to half the view width. For example, a 900x1600 view with
     * width 0.5 gives h=1200, padding=150, a=300, b=480, dx=450, dy=800, so the rect is (150, 320,
     * 750, 1280).
     */
    private fun computeOvalBounds(rect: RectF, width: Float) {
        val h = height / 4f * 3f
        val padding = (h - this@OzOvalView.width) / 2f
        val a = (width * h / 2f).roundToInt()
        val b = (a * 1.6f).roundToInt()
        val dx = (h / 2f - padding).roundToInt()
        val dy = (height / 2f).roundToInt()
        rect.set((dx - a).toFloat(), (dy - b).toFloat(), (dx + a).toFloat(), (dy + b).toFloat())
    }

    interface FlashListener {
        fun onFlashStart()
        fun onFlashEnd()
    }

    private fun createScanAnimator(
        time: Long,
        scanTextView: View,
        vararg values: Float
    ): ValueAnimator {
        val animator = ValueAnimator.ofFloat(*values)
        animator.apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = time
            flashFired = false
            // Places the text label in the 12%-high gap that onDraw leaves between the two bar
            // rectangles. The flash starts when the value is exactly 1f, which the repeated 1f
            // keyframes produce, and it turns off after 150 ms.
            addUpdateListener { value ->
                barPosition = value.animatedValue as Float
                scanTextView.y = barPosition * height * 0.88f
                scanTextView.layoutParams.height = round(height * 0.12f).toInt()
                scanTextView.layoutParams.width = width
                if (barPosition == 1f && !flash && !flashFired) {
                    flashFired = true
                    setFlash(true)
                    flashListener?.onFlashStart()
                    BackgroundTasks.runDelayed(150) {
                        setFlash(false)
                        if (!triggered) {
                            flashListener?.onFlashEnd()
                        }
                        invalidate()
                    }
                }
                invalidate()
            }
        }
        return animator
    }

    /**
     * Two half arcs make one full oval. With a fill paint and no centre, each half fills its own
     * side, so together they fill the whole interior.
     */
    private fun drawOval(canvas: Canvas, rect: RectF, pen: Paint) {
        canvas.drawArc(rect, 0f, 180f, false, pen)
        canvas.drawArc(rect, 180f, 180f, false, pen)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // During the flash only the green rectangle is drawn, with no frame, shadow or bar.
        if (flash) {
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                flashPaint,
            )
            return
        }

        canvas.drawRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            shadowPaint,
        )

        canvas.drawRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            overlayPaint,
        )

        val paint = if (faceFitted) {
            fittedPaint
        } else {
            notFittedPaint
        }
        // A relativeWidth of 0 or less draws no frame, leaving the whole view shaded.
        if (relativeWidth > 0) {
            computeOvalBounds(ovalRect, relativeWidth)
            val type = LivenessSdk.config.customization.faceFrame.shape
            when (type) {
                ShapeConfig.Shape.OVAL -> {
                    drawOval(canvas, ovalRect, paint)
                    drawOval(canvas, ovalRect, clearPaint)
                }
                else -> {
                    canvas.drawRoundRect(
                        ovalRect, radius, radius,
                        paint,
                    )
                    canvas.drawRoundRect(
                        ovalRect, radius, radius,
                        clearPaint,
                    )
                }
            }
        }
        // Fills a ring from relativeWidth - ringWidth/2 to relativeWidth + ringWidth/2 by painting
        // the outer shape and clearing the inner one. This reuses ovalRect, which the next frame
        // recomputes.
        if (debugVisualization) {
            val type = LivenessSdk.config.customization.faceFrame.shape
            when (type) {
                ShapeConfig.Shape.OVAL -> {
                    computeOvalBounds(ovalRect, relativeWidth + ringWidth / 2)
                    drawOval(canvas, ovalRect, debugPaint)
                    computeOvalBounds(ovalRect, relativeWidth - ringWidth / 2)
                    drawOval(canvas, ovalRect, clearPaint)
                }
                else -> {
                    computeOvalBounds(ovalRect, relativeWidth + ringWidth / 2)
                    canvas.drawRoundRect(
                        ovalRect, radius, radius,
                        debugPaint,
                    )
                    computeOvalBounds(ovalRect, relativeWidth - ringWidth / 2)
                    canvas.drawRoundRect(
                        ovalRect, radius, radius,
                        clearPaint,
                    )
                }
            }
            faceRect?.let {
                drawOval(
                    canvas, it,
                    faceRectPaint,
                )
            }
        }
        // The bar is two grey rectangles: one from the top down to position, and one from 12% of
        // the height below it to the bottom. At barPosition 1, position is 0.88 of the height, so
        // the gap reaches the bottom edge.
        val previousPosition = 0.0
        val position = barPosition * 0.88f * height
        if (barPosition >= 0) {
            canvas.drawRect(
                0.0f,
                previousPosition.toFloat(),
                width.toFloat(),
                position,
                scanBarPaint,
            )
            canvas.drawRect(
                0.0f, position + height * 0.12f, width.toFloat(), height.toFloat(),
                scanBarPaint,
            )
        }
    }

    /**
     * Swaps only the left and right edges so that width() is not negative. Top and bottom are left
     * as given, and the rect is changed in place.
     */
    private fun normalizeRect(rect: RectF) {
        if (rect.right < rect.left) {
            val t = rect.right
            rect.right = rect.left
            rect.left = t
        }
    }

    private fun dp(value: Float): Float {
        return context.resources.displayMetrics.density * value
    }

    var debugVisualization: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var faceFitted: Boolean = false
        set(value) {
            field = value
            invalidate()
            setInvalidate(faceFitted != value)
            field = value
        }

    /**
     * Builds an oval box centred on the face rect, with a half-width of 0.79 of its half-width and
     * a height 1.6 times that width. For example, a 200-wide rect gives a half-width of 79 and a
     * half-height of 126.4.
     */
    private fun toFaceOval(value: RectF): RectF {
        val width = value.width() * 0.79f / 2f
        val height = 1.6f * (value.width() * 0.79f) / 2f
        return RectF(
            value.centerX() - width,
            value.centerY() - height,
            value.centerX() + width,
            value.centerY() + height,
        )
    }

    private fun setInvalidate(it: Boolean) {
        if (it) {
            invalidate()
        }
    }

    var faceRect: RectF? = null
        set(value) {
            if (value != null) {
                normalizeRect(value)
            }

            // Stores a new RectF built by toFaceOval, not the caller's object, although
            // normalizeRect may already have changed the caller's rect.
            field = value?.let(::toFaceOval)
            invalidate()
            setInvalidate(debugVisualization)
        }

    var flashListener: FlashListener? = null

    var relativeWidth: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Sets triggered before the fade so that a flash still pending does not report onFlashEnd.
     */
    fun startCapture() {
        triggered = true

        click()
    }

    private fun setFlash(value: Boolean) {
        flash = value
        this@OzOvalView.invalidate()
    }

    /**
     * Fades the overlay alpha from 0 to 255 over 250 ms. Nothing in this class sets it back to 0,
     * so the overlay stays opaque afterwards.
     */
    private fun click() {
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)

        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { overlayAlpha ->
            BackgroundTasks.runOnMain {
                val alpha = overlayAlpha.animatedValue as Float
                overlayPaint.alpha = (255 * alpha).toInt()

                invalidate()
            }
        }
        animator.duration = 250L

        animator.start()
    }

    /**
     * The bar moves through 0.5, 1, 1, 0.5 and 0, so it pauses at the bottom, where the flash
     * fires, and then rises back to the top. Cancelling the previous set ends it before the new
     * one replaces it.
     */
    fun startScan(duration: Long, scanTextView: View) {
        animatorSet?.cancel()
        animatorSet = AnimatorSet()
        animatorSet?.play(
            createScanAnimator(duration, scanTextView, 0.5f, 1f, 1f, 0.5f, 0f)
        )

        animatorSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                barPosition = -1f
                this@OzOvalView.invalidate()
                scanTextView.visibility = GONE
            }
        })
        // The text view is made visible only after start, so an end callback from the cancelled
        // set cannot leave it hidden.
        animatorSet?.start()
        scanTextView.visibility = VISIBLE
    }

    /**
     * flashFired and triggered are cleared here, unlike in startScan, so the next scan can flash
     * again and report onFlashEnd.
     */
    fun stopScan(scanTextView: View) {
        animatorSet?.cancel()
        barPosition = -1f
        setFlash(false)
        flashFired = false
        triggered = false
        scanTextView.visibility = GONE
        this@OzOvalView.invalidate()
    }

    companion object

}
