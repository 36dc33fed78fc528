/*
 * Wraps the forensics API for the liveness SDK: it creates the api client through
 * ForensicsApi.createApi with an OkHttp Authenticator, uploads journal events, creates folders and
 * uploads captured media as multipart parts with a JSON tag payload. The mutable token is shared
 * state: the authenticator reads it through refreshTokenIfNeeded, saveAuthToken replaces it after
 * a refresh and reports the new pair to tokenCallback. uploadMedia first expands the media list,
 * then sends folder creation and every upload through LivenessSdk.zenmeBexService rather than this
 * instance, pushing progress into an optional state flow.
 */
package liveness.network

import app.journal.JournalLogger
import app.liveness.capture.CaptureMedia
import app.liveness.capture.MediaTag
import app.liveness.capture.UploadResult
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AuthResponse
import com.zenmebex.liveness.sdk.network.model.EventSessionsRequest
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.Payload
import com.zenmebex.liveness.sdk.network.model.RefreshTokenRequest
import kotlinx.coroutines.flow.MutableStateFlow
import liveness.device.DeviceInfo
import app.errors.ApiError
import liveness.errors.NoTokenError
import app.serialization.gson
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import com.google.gson.JsonElement
import sdk.liveness.session.ActionStatus
import sdk.liveness.session.Cancellable
import sdk.liveness.session.LivenessSdk
import sdk.liveness.session.ResultListener
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Base sdk service class implementation
 */
internal 
class ZenmeBexService {

    private val baseUrl: String
    private val api: ForensicsApi
    /**
     * Null means no credentials: uploadEvents fails at once with ApiError and refreshTokenIfNeeded
     * throws NoTokenError.
     */
    private var token: AuthToken?
    private val tokenCallback: ((ZenmeBexService, String, String) -> Unit)?

    constructor(baseUrl: String, token: String?) {
        this.baseUrl = baseUrl
        api = ForensicsApi.createApi(baseUrl, AuthInterceptor())
        // With no expire token and an expire date of 0, refreshTokenIfNeeded never refreshes and
        // always hands back this access token as given.
        this.token = token?.let { AuthToken(it, null, 0) }
        this.tokenCallback = null
    }

    constructor(baseUrl: String, token: String?, expireToken: String?, tokenCallback: (ZenmeBexService, String, String) -> Unit) {
        this.baseUrl = baseUrl
        api = ForensicsApi.createApi(baseUrl, AuthInterceptor())
        // Both strings are needed, or the service has no token at all; the expire date of 0 makes
        // the first authentication challenge trigger a refresh, since 0 minus the current time is
        // far below the 5000 second margin.
        this.token = if (token == null || expireToken == null) null else AuthToken(token, expireToken, 0)
        this.tokenCallback = tokenCallback
    }

    fun getABTestingConfiguration(
        listener: ResultListener<JsonElement>
    ): Cancellable? = wrapSuspension(
        suspension = { api.getAbTestingConfigs() },
        listener = listener
    )

    /**
     * Fails through the listener and returns null when no token is held; a fresh UUID is passed as
     * the first argument of every event session request.
     */
    fun uploadEvents(entries: List<JournalEntry>, listener: ResultListener<Unit>?): Cancellable? {
        token ?: run {
            listener?.onError(ApiError())
            return null
        }
        return wrapSuspension(
            suspension = {
                api.createEventSession(UUID.randomUUID().toString(), EventSessionsRequest(entries))
            },
            listener = listener
        )
    }

    internal suspend fun uploadMedia(
        mediaList: List<CaptureMedia>,
        metadata: Map<String, String>?,
        folderId: String?,
        statusUpdatesFlow: MutableStateFlow<ActionStatus>?,
    ): UploadResult {
        if (mediaList.isEmpty())
            throw ApiError("List shouldn't be empty")

        val dataList: MutableList<CaptureMedia> = mutableListOf()
        for (item in mediaList) {
            // In strict mode a video with a best shot path also yields a photo upload of that
            // frame under the same tag, so two media where one is such a video become three
            // uploads.
            if (CoreInternal.strictMode && item is CaptureMedia.VideoMedia && item.bestShotPath != null) {
                dataList.addAll(
                    listOf(
                        item,
                        CaptureMedia.PhotoMedia(item.tag, item.bestShotPath),
                    )
                )
            } else {
                dataList.add(item)
            }
        }

        // A folder is created only when no folder id is given, so metadata is used only in that
        // case.
        val folder = folderId ?: LivenessSdk.zenmeBexService.createFolder(metadata).folderId
        val resultList = mutableListOf<Media>()
        dataList.forEachIndexed { index, media ->
            statusUpdatesFlow?.value = ActionStatus.Attempt(media, index, dataList.size)
            val uploadedMedia = LivenessSdk.zenmeBexService.uploadMediaToFolderWithSpecificId(
                isVideo = media.isVideo(),
                mediaData = media.file().readBytes(),
                mediaName = media.buildFileName(),
                mediaFileName = media.file().name,
                folderId = folder,
                tag = media.tag!!,
                additionalMediaTags = media.additionalTags,
                uploadListener = object : RequestCounter.ProgressListener {
                    override fun onProgress(percentage: Int) {
                        statusUpdatesFlow?.value =
                            ActionStatus.Attempt(media, index, dataList.size, percentage)
                    }
                }
            )

            // Only the first media returned per upload is kept; an empty response adds nothing, so
            // the result can hold fewer entries than were uploaded.
            uploadedMedia.getOrNull(0)?.let { resultList.add(it) }
        }

        return UploadResult(folder, resultList)
    }

    internal suspend fun uploadMediaToFolderWithSpecificId(
        isVideo: Boolean,
        mediaData: ByteArray,
        mediaName: String,
        mediaFileName: String,
        folderId: String,
        tag: MediaTag,
        additionalMediaTags: List<String>?,
        uploadListener: RequestCounter.ProgressListener?,
    ): List<Media> {
        JournalLogger.logMessage("OzLivenessSDK", "Try upload ${tag.value}")
        // Integer division truncates, so 1500 bytes is logged as 1 KB.
        JournalLogger.logMessage("OzLivenessSDK", "Size: ${mediaData.size / 1024} KB")
        val requestBody: RequestBody =
            RequestCounter(mediaData, "multipart/form-data".toMediaTypeOrNull()!!, uploadListener)
        val file = MultipartBody.Part.createFormData(mediaName, mediaFileName, requestBody)

        val jsonBody = Payload(
            metaData = Payload.MetaData(
                phoneInfo = DeviceInfo.toModel(),
            ),
            mediaTags = mapOf(
                mediaName to (
                    if (isVideo) {
                        // Videos get three fixed tags around the capture tag; photos get only the
                        // capture tag, and extra tags are appended in both cases, so a photo
                        // tagged x with extras [y] sends [x, y].
                        listOf(
                            "video_selfie",
                            tag.value,
                            "orientation_portrait"
                        )
                    } else {
                        listOf(tag.value)
                    }
                    ) + (additionalMediaTags.orEmpty())
            )
        )
        val data = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), gson.toJson(jsonBody))

        val list = api.uploadMedia(
            UUID.randomUUID().toString(),
            folderId,
            file,
            data,
        )

        JournalLogger
            .logMessage("OzLivenessSDK", "Successful upload. Folder id: $folderId")
        JournalLogger
            .logMessage("OzLivenessSDK", "Successful upload. Media id: ${list.firstOrNull()?.mediaId}")
        return list
    }

    private fun refreshTokenIfNeeded(listener: ResultListener<String>): Cancellable? {
        val currentToken = token ?: throw NoTokenError()
        // Without an expire token no refresh happens; otherwise a refresh runs when expireDate
        // minus the current epoch second is under 5000, so expiry 4000 seconds away refreshes and
        // 6000 seconds away does not. The no-refresh path calls the listener synchronously and
        // returns null.
        if (currentToken.expireToken == null || currentToken.expireDate - (System.currentTimeMillis() / 1000) >= 5000) {
            listener.onSuccess(currentToken.accessToken)
            return null
        }
        // The refreshed access token returned by saveAuthToken is what the listener receives.
        return wrapSuspension(
            suspension = {
                val auth = api.refreshToken(currentToken.accessToken, RefreshTokenRequest(currentToken.expireToken))
                saveAuthToken(auth)
            },
            listener = listener
        )
    }

    private fun saveAuthToken(authResponse: AuthResponse): String {
        val authToken = authResponse.accessToken
        val refreshExpireToken = authResponse.expireToken
        val expireDate = authResponse.expireDate?.toLong()
        // All three fields are required; if any is missing the stored token is left unchanged and
        // the refresh fails.
        if (authToken == null || refreshExpireToken == null || expireDate == null)
            throw ApiError("No token received")

        token = AuthToken(authToken, refreshExpireToken, expireDate)
        // Runs after the new token is stored, passing this service and the new access and expire
        // tokens.
        tokenCallback?.let { it(this, authToken, refreshExpireToken) }

        return authToken
    }

    private suspend fun createFolder(folderMeta: Map<String, String>?): AddFolderResponse {
        val data = Payload(
            metaData = Payload.MetaData(
                phoneInfo = DeviceInfo.toModel(),
            ),
        )
        val jsonBuilder = gson.toJsonTree(data).asJsonObject
        // Caller metadata is merged into the folder:meta_data object of the serialized payload; if
        // that object is absent, the entries are dropped.
        val addFolderMeta = jsonBuilder?.getAsJsonObject("folder:meta_data")
        if (folderMeta != null) {
            folderMeta.forEach { (key, value) ->
                addFolderMeta?.addProperty(key, value)
            }
        }
        val payloadJson = jsonBuilder.toString()
        return api.createFolder(
            UUID.randomUUID().toString(),
            RequestBody.create("multipart/form-data".toMediaTypeOrNull(), payloadJson)
        )
    }

    /**
     * Marks a request already retried with a refreshed token, so a second challenge on it is not
     * answered again.
     */
    object SkipAuthTag

    inner class AuthInterceptor : Authenticator {
        /**
         * Blocks the OkHttp calling thread on the latch until the token check or refresh finishes.
         */
        override fun authenticate(route: Route?, response: Response): Request? {
            // tracked urls and requests already retried with a fresh token are not re-authenticated
            if (ForensicsApi.isTrackedUrl(baseUrl, response.request.url) || response.request.tag(SkipAuthTag::class.java) != null)
                return null


            // Stays null when the refresh fails, so OkHttp gets no retry request and keeps the
            // failed response.
            var actualRequest: Request? = null
            val countDownLatch = CountDownLatch(1)

            // Throws NoTokenError straight out of authenticate when no token is held; on the
            // no-refresh path the listener has already counted down before await.
            val ref = refreshTokenIfNeeded(
                object : ResultListener<String> {
                    override fun onSuccess(result: String) {
                        actualRequest = response.request.newBuilder()
                            .header("X-Forensic-Access-Token", result)
                            .tag(SkipAuthTag::class.java, SkipAuthTag)
                            .build()
                        countDownLatch.countDown()
                    }

                    override fun onError(error: ApiError) {
                        countDownLatch.countDown()
                    }
                }
            )

            try {
                // If waiting is interrupted, the pending refresh is cancelled before the exception
                // is passed on.
                countDownLatch.await()
            } catch (e: Throwable) {
                ref?.cancel()
                throw e
            }
            return actualRequest
        }
    }

    /**
     * expireDate is in epoch seconds, matching the division by 1000 in refreshTokenIfNeeded, and
     * expireToken is the value sent back in RefreshTokenRequest.
     */
    private class AuthToken(val accessToken: String, val expireToken: String?, val expireDate: Long)
}
