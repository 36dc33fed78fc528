package utils

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.view.View
import android.view.ViewGroup

object ViewHelpers {
    /**
     * Every view under the group, depth first, the group's direct children before their own.
     */
    fun getAllChildren(group: ViewGroup): List<View> =
        (0 until group.childCount).map { group.getChildAt(it) }
            .flatMap { child -> listOf(child) + ((child as? ViewGroup)?.let { getAllChildren(it) } ?: emptyList()) }

    /**
     * Maps a face box in the analysed frame's pixels onto the given view rectangle.
     */
    fun mapFaceRect(face: RectF, frameSize: Size, target: Rect): RectF {
        val scaleX = target.width().toFloat() / frameSize.width
        val scaleY = target.height().toFloat() / frameSize.height
        return RectF(
            target.left + face.left * scaleX,
            target.top + face.top * scaleY,
            target.left + face.right * scaleX,
            target.top + face.bottom * scaleY,
        )
    }

    /**
     * Moves the box horizontally so that its centre lies at centerX.
     */
    fun centerRect(rect: RectF, centerX: Int): RectF =
        RectF(rect).apply { offset(centerX - rect.centerX(), 0f) }
}
