/*
 * Suspending loading API that the local and remote image sources implement.
 */
package com.elvevan.android.push_lite.image

import android.graphics.Bitmap
import com.elvevan.android.push_lite.image.entity.ThumbnailImage

interface ImageLoadingSource {

    suspend fun loadBitmap(name: String): Bitmap?

    suspend fun loadThumbnail(name: String): ThumbnailImage
}
