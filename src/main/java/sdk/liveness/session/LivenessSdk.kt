/*
 * Singleton entry point that owns the SDK configuration, a lazily built network service, and
 * helpers for the camera intent and its results. Configuration changes reach onConfigFieldSet.
 * When the base URL or permanent token changes, it drops the cached service and clears the stored
 * token, so the next zenmeBexService read rebuilds the service. A service that refreshes its token
 * reports back through onTokenChanged. Only the currently cached service may persist the new
 * token. The init block seeds the config from the stored server URL, logs a session-init journal
 * entry, and disables debug visualization.
 */
package sdk.liveness.session

import android.content.Intent
import app.debug.DebugVisualizer
import app.journal.JournalLogger
import app.liveness.capture.CaptureMedia
import app.liveness.capture.LivenessAction
import app.liveness.capture.UploadResult
import app.license.LicenseManager
import app.license.LicenseSource
import app.localization.LocalizationWrapper
import app.storage.FlagStore
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.media.RenderScriptYuvConverter
import com.zenmebex.liveness.sdk.screens.Camera2ActionActivity
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import java.lang.ref.WeakReference
import java.util.UUID
import liveness.network.ZenmeBexService
import liveness.network.wrapSuspension

object LivenessSdk {
    val config: SdkConfig

    /**
     * Held weakly so this object does not keep a session alive. get() returns null once the
     * session has been collected.
     */
    var activeSessionRef: WeakReference<Cancellable>? = null

    private val cancelCallback: Cancellable = object : Cancellable {
        override fun cancel() {
            try {
                activeSessionRef?.get()?.cancel()
            } catch (e: Exception) {
                // Failures while cancelling are ignored
            }
        }
    }

    private var service: ZenmeBexService? = null

    /**
     * Generated once when this object is initialized and stays the same for as long as it lives.
     */
    val sessionId: String = UUID.randomUUID().toString()

    /**
     * isChanged is false when a field is reassigned its current value. In that case nothing is
     * reset and the context is not rewrapped, but debug visualization is still re-applied.
     */
    private fun onConfigFieldSet(config: SdkConfig, field: SdkConfig.SetField, isChanged: Boolean) {
        val resetState = isChanged && field == SdkConfig.SetField.BASE_URL
        val resetSession = isChanged && field == SdkConfig.SetField.PERMANENT_ACCESS_TOKEN
        if (isChanged && field == SdkConfig.SetField.LOCALIZATION) {
            val ctx = CoreInternal.context
            CoreInternal.context = LocalizationWrapper.wrap(ctx, LivenessSdk.config.localizationCode)
        }
        if (resetState || resetSession) {
            this.service = null
            // Stores the new base URL and clears both tokens so the rebuilt service does not reuse
            // a token issued under the old URL or access token.
            FlagStore.put(
                "com.zenmebex.liveness.sdk.SERVER_URL" to config.baseURL,
                "com.zenmebex.liveness.sdk.TOKEN" to null,
                "com.zenmebex.liveness.sdk.EXPIRE_TOKEN" to null
            )
        }
        // Runs on every field assignment, changed or not.
        DebugVisualizer.setEnabled(config.allowDebugVisualization)
    }

    private fun onTokenChanged(zenmeBexService: ZenmeBexService, token: String, expireToken: String) {
        // A service discarded by a config change may still report a token. This identity check
        // stops it from overwriting the token that onConfigFieldSet just cleared.
        if (zenmeBexService == this.zenmeBexService) {
            FlagStore.put(
                "com.zenmebex.liveness.sdk.TOKEN" to token,
                "com.zenmebex.liveness.sdk.EXPIRE_TOKEN" to expireToken
            )
        }
    }

    /**
     * Creates an intent for liveness flow
     * @param actions List of actions to perform in the liveness flow
     * @return Intent to be used to start the liveness activity
     */
    fun buildCameraIntent(actions: List<LivenessAction>): Intent {
        val context = CoreInternal.context
        val activityIntent = Camera2ActionActivity.Companion
        val actionNames = actions.map { it.name }
        val availableUrls = actionNames.toTypedArray()
        // Values from the config take precedence over CoreInternal's counts. If both are null,
        // null is passed to the intent builder.
        val singleAttemptsCount = config.attemptSettings?.singleCount
            ?: CoreInternal.attemptsCount?.single
        val commonAttemptsCount = config.attemptSettings?.commonCount
            ?: CoreInternal.attemptsCount?.common
        return activityIntent.buildIntent(
            context,
            availableUrls,
            singleAttemptsCount,
            commonAttemptsCount,
            config.allowDebugVisualization,
            config.livenessErrorCallback
        )
    }

    fun getErrorMessage(data: Intent?): String? {
        // Returns null when there is no intent or no error extra.
        return data?.getStringExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE")
    }

    fun getMediaResults(data: Intent?): List<CaptureMedia>? {
        val parcelables = data?.getParcelableArrayExtra("com.zenmebex.liveness.sdk.MEDIA_RESULT")
        // Entries that are not CaptureMedia are dropped rather than failing the whole result.
        return parcelables?.mapNotNull { it as? CaptureMedia }?.toList()
    }

    internal val zenmeBexService: ZenmeBexService
        get() {
            // The service is built on first use and cached until onConfigFieldSet sets it back to
            // null.
            var localService = this.service
            if (localService == null) {
                // Falls back from the configured URL to the persisted one, then to an empty string
                // when neither exists.
                val baseUrl = this.config.baseURL
                    ?: FlagStore["com.zenmebex.liveness.sdk.SERVER_URL"]
                    ?: ""

                val permanentAccessToken = this.config.permanentAccessToken
                // A permanent access token wins over stored tokens. That service gets no
                // token-change callback, so nothing is persisted for it.
                localService = if (permanentAccessToken != null) {
                    ZenmeBexService(baseUrl, permanentAccessToken)
                } else {
                    val flagStore = FlagStore
                    val token = flagStore["com.zenmebex.liveness.sdk.TOKEN"]
                    val expireToken = flagStore["com.zenmebex.liveness.sdk.EXPIRE_TOKEN"]
                    // Resumes from the persisted token pair and registers onTokenChanged so
                    // refreshed tokens are written back.
                    ZenmeBexService(
                        baseUrl,
                        token,
                        expireToken,
                        ::onTokenChanged
                    )
                }
                this.service = localService
            }
            return localService
        }

    /**
     * Loads a license from the given sources
     * @param licenseSources Sources to load the license from
     * @param listener listener for the result of the license update
     */
    fun fetchLicense(licenseSources: List<LicenseSource>, listener: ResultListener<LicensePayload>?) {
        LicenseManager.loadLicense(CoreInternal.context, licenseSources, listener, { DebugVisualizer.reset(null) })
    }

    /**
     * Uploads media to the server
     * @param mediaList List of media to upload
     * @param statusListener Listener for the upload status
     * @param metadata Metadata to add to the media upload
     * @return Cancellable object to cancel the upload
     */
    fun uploadMedia(
        mediaList: List<CaptureMedia>,
        statusListener: ResultListener<UploadResult>,
        metadata: Map<String, String>?
    ): Cancellable {
        // zenmeBexService is read inside the block, so the upload uses whatever service is current
        // when the block runs.
        return wrapSuspension(
            { zenmeBexService.uploadMedia(mediaList, metadata, null, null) },
            statusListener
        )
    }

    init {
        // SdkConfig assigns this stored URL before its observer is set, so constructing it
        // triggers no onConfigFieldSet call.
        val sessionConfig = SdkConfig(
            FlagStore["com.zenmebex.liveness.sdk.SERVER_URL"],
            ::onConfigFieldSet
        )
        this.config = sessionConfig
        JournalLogger.enqueue(JournalEntry.Builder(JournalEntry.EventType.SESSION_INIT).build())
        DebugVisualizer.setEnabled(false)
        RenderScriptYuvConverter.preload()
    }
}
