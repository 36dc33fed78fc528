/*
 * Gson model of one media item as returned by the API, mapping snake_case JSON keys to camelCase
 * properties, with nested MetaData and Info objects and a tag list.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with no default, so a JSON key missing from a response is read as
 * null rather than failing the Kotlin type, and callers must null-check each field.
 */
@Keep
data class Media(
	@SerializedName("time_created")
	val timeCreated: Double?,
	@SerializedName("time_updated")
	val timeUpdated: Double?,
	@SerializedName("meta_data")
	val metaData: MetaData?,
	@SerializedName("media_id")
	val mediaId: String?,
	@SerializedName("media_type")
	val mediaType: String?,
	@SerializedName("info")
	val info: Info?,
	@SerializedName("tags")
	val tags: List<String>?,
	@SerializedName("original_name")
	val originalName: String?,
	@SerializedName("video_id")
	val videoId: String?,
	@SerializedName("video_url")
	val videoUrl: String?,
	@SerializedName("preview_url")
	val previewUrl: String?,
	@SerializedName("image_id")
	val imageId: String?,
	@SerializedName("original_url")
	val originalUrl: String?,
	@SerializedName("thumb_url")
	val thumbUrl: String?
)
