/*
 * Loads images packaged as drawable resources, looked up by name. A bitmap is first decoded from
 * an android.resource URI. If that fails, the drawable is rendered onto a canvas, which covers
 * drawables that BitmapFactory cannot decode, such as vectors. A thumbnail is the drawable's
 * resource id, with the app icon as fallback.
 */
package com.elvevan.android.push_lite.image

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.ContextCompat
import com.elvevan.android.push_lite.image.entity.ThumbnailImage
import com.elvevan.android.push_lite.image.entity.ThumbnailImage.ThumbnailIconId
import com.elvevan.android.push_lite.utils.CommonUtils

class LocalImageSource(private val context: Context) : ImageLoadingSource {

    /**
     * Returns null for an unknown id or a drawable without an intrinsic size, because createBitmap
     * rejects zero or negative dimensions.
     */
    private fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
        val drawable = try {
            ContextCompat.getDrawable(context, drawableId)
        } catch (e: Resources.NotFoundException) {
            null
        } ?: return null

        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must match the canvas, or the drawable draws nothing or only part of itself.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * getIdentifier returns 0 when no drawable with this name exists in the package.
     */
    private fun getIdFromName(name: String): Int {
        return context.resources.getIdentifier(
            name,
            "drawable",
            CommonUtils.getPackageName(context)
        )
    }

    private fun getUri(name: String) = Uri.parse(
        "android.resource://" +
            "${CommonUtils.getPackageName(context)}/drawable/$name"
    )

    override suspend fun loadBitmap(name: String): Bitmap? {
        try {
            val uri = getUri(name)
            var bitmap: Bitmap? = null
            context.contentResolver.openInputStream(uri).use {
                bitmap = BitmapFactory.decodeStream(it)
            }
            // A null result here means the resource isn't decodable as a raster image, so the
            // drawable fallback runs.
            if (bitmap == null) {
                bitmap = getBitmapFromVectorDrawable(getIdFromName(name))
            }
            return bitmap
        } catch (ignore: Throwable) {
            // Nothing to do
        }
        // Reached when opening or decoding the URI throws, for example when the resource is
        // missing.
        return getBitmapFromVectorDrawable(getIdFromName(name))
    }

    override suspend fun loadThumbnail(name: String): ThumbnailImage {
        val id = getIdFromName(name)
        // Id 0 means no such drawable, so the application icon is used instead.
        return ThumbnailIconId(if (id == 0) context.applicationInfo.icon else id)
    }
}
