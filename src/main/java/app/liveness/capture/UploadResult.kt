/*
 * Pairs the folderId of an upload with the media list it covered, comparing both by value. The
 * media list is private and is reached only through equals, hashCode and toString.
 */
package app.liveness.capture

import com.zenmebex.liveness.sdk.network.model.Media

class UploadResult(val folderId: String, private val sourceMedia: List<Media>) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is UploadResult) return false

		if (folderId != other.folderId) return false
		if (sourceMedia != other.sourceMedia) return false

		return true
	}

	override fun hashCode(): Int {
		var result = folderId.hashCode()
		result = 31 * result + sourceMedia.hashCode()
		return result
	}

	override fun toString(): String {
		return "OzUploadResult(folderId=$folderId, sourceMedia=$sourceMedia)"
	}
}
