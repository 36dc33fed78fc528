/*
 * Routes image loading by path. A null or empty path gives no bitmap, or the app icon as the
 * thumbnail. A valid URL goes to the remote source, and any other path is looked up among local
 * drawables.
 */
package com.elvevan.android.push_lite.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.URLUtil
import com.elvevan.android.push_lite.image.entity.ThumbnailImage
import com.elvevan.android.push_lite.image.entity.ThumbnailImage.ThumbnailIconId

class ImageDownloaderRepoImpl(
    private val context: Context,
    private val localSource: ImageLoadingSource,
    private val remoteSource: ImageLoadingSource
) : ImageDownloaderRepo {

    override suspend fun loadBitmap(path: String?): Bitmap? {
        val bitmap = if (path.isNullOrEmpty()) null
        else if (URLUtil.isValidUrl(path)) remoteSource.loadBitmap(path)
        else localSource.loadBitmap(path)
        return bitmap
    }

    override suspend fun loadThumbnailIcon(path: String?): ThumbnailImage {
        return if (path.isNullOrEmpty()) {
            ThumbnailIconId(context.applicationInfo.icon)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (URLUtil.isValidUrl(path)) remoteSource.loadThumbnail(path)
            else localSource.loadThumbnail(path)
        } else localSource.loadThumbnail(path)
    }
}
