/*
 * Suspending contract for loading a bitmap or thumbnail from a nullable path.
 */
package com.elvevan.android.push_lite.image

import android.graphics.Bitmap
import com.elvevan.android.push_lite.image.entity.ThumbnailImage

interface ImageDownloaderRepo {

    suspend fun loadBitmap(path: String?): Bitmap?

    suspend fun loadThumbnailIcon(path: String?): ThumbnailImage
}
