/*
 * Describes one captured file as either a video or a photo, each labelled with a MediaTag and
 * optional extra string tags. file() turns the item into its path on disk, and buildFileName()
 * makes a time-stamped name by kind. Both kinds compare by all their fields and implement
 * Parcelable. Each writes its fields in a fixed order that its CREATOR reads back in the same
 * order.
 */
package app.liveness.capture

import android.os.Parcel
import android.os.Parcelable
import java.io.File

sealed class CaptureMedia {
	abstract val tag: MediaTag
	/**
	 * Both subclasses override this with their constructor parameter; the secondary constructors
	 * pass an empty list.
	 */
	open val additionalTags: List<String> = emptyList()
	/**
	 * A video uses preferredMediaPath when it is non-null and falls back to videoPath otherwise;
	 * bestShotPath plays no part here.
	 */
	fun file() = when (this) {
		is VideoMedia -> File(preferredMediaPath ?: videoPath)
		is PhotoMedia -> File(photoPath)
	}

	/**
	 * The name has no extension and carries the current time in milliseconds. For example, a photo
	 * built at 1000 ms gives photo_1000, and two calls in the same millisecond give the same name.
	 */
	fun buildFileName() : String {
		return when (this) {
			is PhotoMedia -> "photo_${System.currentTimeMillis()}"
			is VideoMedia -> "video_${System.currentTimeMillis()}"
		}
	}
	fun isVideo() = this is VideoMedia

	class VideoMedia(
		override val tag: MediaTag,
		val videoPath: String,
		val bestShotPath: String?,
		val preferredMediaPath: String?,
		override val additionalTags: List<String>,
	) : CaptureMedia(), Parcelable {

		constructor(tag: MediaTag, videoPath: String, bestShotPath: String?, preferredMediaPath: String?) :
			this(tag, videoPath, bestShotPath, preferredMediaPath, emptyList())

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is VideoMedia) return false

			if (tag != other.tag) return false
			if (videoPath != other.videoPath) return false
			if (bestShotPath != other.bestShotPath) return false
			if (preferredMediaPath != other.preferredMediaPath) return false
			if (additionalTags != other.additionalTags) return false

			return true
		}

		override fun hashCode(): Int {
			var result = tag.hashCode()
			result = 31 * result + videoPath.hashCode()
			result = 31 * result + (bestShotPath?.hashCode() ?: 0)
			result = 31 * result + (preferredMediaPath?.hashCode() ?: 0)
			result = 31 * result + additionalTags.hashCode()
			return result
		}

		override fun toString(): String {
			return "OzVideo(tag=$tag, videoPath=$videoPath, bestShotPath=$bestShotPath, preferredMediaPath=$preferredMediaPath, additionalTags=$additionalTags)"
		}

		override fun describeContents(): Int {
			return 0
		}

		/**
		 * Field order must match createFromParcel: tag, videoPath, bestShotPath,
		 * preferredMediaPath, then the tag list. The tag is stored as its enum name, not its value
		 * string.
		 */
		override fun writeToParcel(parcel: Parcel, i: Int) {
			parcel.writeString(tag.name)
			parcel.writeString(videoPath)
			parcel.writeString(bestShotPath)
			parcel.writeString(preferredMediaPath)
			parcel.writeStringList(additionalTags)
		}

		companion object CREATOR : Parcelable.Creator<VideoMedia> {
			override fun createFromParcel(parcel: Parcel): VideoMedia {
				// Reads in write order. The non-null asserts throw if the tag, videoPath or list
				// is missing, and valueOf throws on a tag name that is not a MediaTag constant.
				return VideoMedia(
					MediaTag.valueOf(parcel.readString()!!),
					parcel.readString()!!, parcel.readString(), parcel.readString(),
					parcel.createStringArrayList()!!)
			}

			override fun newArray(i: Int): Array<VideoMedia?> {
				return arrayOfNulls(i)
			}
		}
	}

	class PhotoMedia(
		override val tag: MediaTag,
		val photoPath: String,
		override val additionalTags: List<String>) : CaptureMedia(), Parcelable {

		constructor(tag: MediaTag, photoPath: String) : this(tag, photoPath, emptyList())

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is PhotoMedia) return false

			if (tag != other.tag) return false
			if (photoPath != other.photoPath) return false
			if (additionalTags != other.additionalTags) return false

			return true
		}

		override fun hashCode(): Int {
			var result = tag.hashCode()
			result = 31 * result + photoPath.hashCode()
			result = 31 * result + additionalTags.hashCode()
			return result
		}

		override fun toString(): String {
			return "OzDocumentPhoto(tag=$tag, photoPath=$photoPath, additionalTags=$additionalTags)"
		}

		override fun describeContents(): Int {
			return 0
		}

		/**
		 * Writes tag name, photoPath and the tag list, the order createFromParcel reads them back.
		 */
		override fun writeToParcel(parcel: Parcel, i: Int) {
			parcel.writeString(tag.name)
			parcel.writeString(photoPath)
			parcel.writeStringList(additionalTags)
		}

		companion object CREATOR : Parcelable.Creator<PhotoMedia> {
			override fun createFromParcel(parcel: Parcel): PhotoMedia {
				// The same rules apply as for videos: a missing tag, path or list, or an unknown
				// tag name, throws here.
				return PhotoMedia(
					MediaTag.valueOf(parcel.readString()!!),
					parcel.readString()!!, parcel.createStringArrayList()!!)
			}

			override fun newArray(i: Int): Array<PhotoMedia?> {
				return arrayOfNulls(i)
			}
		}
	}
}
