package liveness.network

import android.os.Build

import cf.b0_2

import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AuthResponse
import com.zenmebex.liveness.sdk.network.model.EventSessionsRequest
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.RefreshTokenRequest

import ef.i_2
import ef.k_2
import ef.l_2
import ef.o_2
import ef.q_2
import ef.s_2

import app.journal.JournalLogger
import liveness.abtesting.AbTestingConfigs
import liveness.device.DeviceInfo

import pd.l
import pd.y

import xd.a0_2
import xd.b_2
import xd.d0_2
import xd.w_2
import xd.z_2

import java.util.concurrent.TimeUnit

internal interface ForensicsApi {

    @k_2(
        "Content-Type: application/json",
        "Cache-Control: no-cache",
    )
    /**
     * This path lies under api/authorize/, so isAuthorizeUrl matches it and its successful
     * response bodies are masked in the journal.
     */
    @o_2("api/authorize/refresh")
    suspend fun refreshToken(
        @i_2("X-Forensic-Access-Token") token: String,
        @ef.a_2 tokenRequest: RefreshTokenRequest,
    ): AuthResponse

    @l_2
    @o_2("/api/folders/{folder_id}/media")
    suspend fun uploadMedia(
        @i_2("X-Lamb-TraceID") requestId: String,
        @s_2("folder_id") folder_id: String,
        @q_2 attachment: z_2.c_2,
        @q_2("payload") payload: d0_2,
    ): List<Media>

    @o_2("/api/event_sessions")
    suspend fun createEventSession(
        @i_2("X-Lamb-TraceID") requestId: String,
        @ef.a_2 scanReport: EventSessionsRequest,
    )

    @l_2
    @o_2("/api/folders")
    suspend fun createFolder(
        @i_2("X-Lamb-TraceID") requestId: String,
        @q_2("payload") payload: d0_2,
    ): AddFolderResponse

    /**
     * This path is the second url matched by isTrackedUrl.
     */
    @ef.f_2("/api/ab-testings-configs")
    suspend fun getAbTestingConfigs(): AbTestingConfigs

    companion object {

        private fun isAuthorizeUrl(baseUrl: String, url: w_2): Boolean {
            val authUrl = w_2.h(baseUrl)
                .k()
                .a("api/authorize/")
                .e()
                .d()
            return url.d().y(authUrl)
        }

        /**
         * @return true if [url] is an authorization url or the ab-testing configs url
         */
        fun isTrackedUrl(baseUrl: String, url: w_2): Boolean {
            // The ab-testing match works on the url's full string, not on baseUrl.
            return isAuthorizeUrl(baseUrl, url) ||
                    url.toString().l("/api/ab-testings-configs")
        }

        fun createApi(
            baseUrl: String,
            authenticator: b_2?,
        ): ForensicsApi {
            // An empty or "unknown" familyName falls back to device(), then to "unknown". For
            // example, empty familyName and device with deviceName "X" give "unknown X".
            val family = with(DeviceInfo) {
                val familyName = familyName().ifEmpty { "unknown" }
                    .takeIf { it != "unknown" }
                    ?: device().ifEmpty { "unknown" }
                val deviceName = deviceName().ifEmpty { "unknown" }
                "$familyName $deviceName"
            }
            val context = CoreInternal.context
            // Throws if the package info is null.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)!!
            // longVersionCode exists only from API 28 (P); older releases fall back to
            // versionCode.
            val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode.toString() else
                packageInfo.versionCode.toString()
            // The same 90-second value is applied to all three timeouts set below.
            val apiTimeout = 90L
            val client = a0_2.a_2()
                .a { chain ->
                    val request = chain.d().h()
                        .a("X-Lamb-Device-Platform", "android")
                        .a("X-Lamb-Device-OS-Version", Build.VERSION.RELEASE)
                        .a("X-Lamb-Device-Family", family)
                        .a(
                            "X-Lamb-Device-Locale",
                            context.resources.configuration.locale.language
                        )
                        .a("X-Lamb-App-Identifier", context.packageName)
                        .a("X-Lamb-App-Version", packageInfo.versionName)
                        .a("X-Lamb-App-Build", build)
                        .a("X-Lamb-OZSDK-Version", "6.3.6")
                        .a("X-Forensic-SDK-Version", "6.3.6")
                        .a("X-Forensic-SDK-Build", "60306")
                        .a("X-Forensic-SDK-Bundle-ID", context.packageName)
                        .b()
                    // Url and trace id are read after the common headers are added, so they
                    // describe the request actually sent.
                    val requestUrl = request.j()
                    // Decides whether the response body is masked in the journal.
                    val isAuthorize = isAuthorizeUrl(baseUrl, requestUrl)
                    // Read per request, so later changes to DeviceNames apply to requests already
                    // in flight.
                    val scenarioSessionId = DeviceNames.model
                    val actionSessionId = DeviceNames.brand
                    val requestId = request.d("X-Lamb-TraceID")
                    // The request is journaled before it is sent, so failed calls still leave an
                    // entry.
                    JournalLogger.instance.enqueue(
                        JournalEntry.Builder(JournalEntry.EventType.REQUEST)
                            .withScenarioSessionId(scenarioSessionId)
                            .withActionSessionId(actionSessionId)
                            .withContext(
                                JournalEntry.Context(
                                    urlRequest = requestUrl.toString(),
                                    method = request.g(),
                                    requestId = requestId,
                                )
                            )
                            .build()
                    )
                    // Failures are logged and then rethrown by getOrThrow, so the caller still
                    // gets the error; on success the response is returned.
                    runCatching { chain.a(request) }
                        .onSuccess { response ->
                            val body = response.G(2048).k()
                            // Successful responses go to the journal; error statuses take the
                            // logging branch below.
                            if (response.n()) {
                                JournalLogger.instance.enqueue(
                                    JournalEntry.Builder(JournalEntry.EventType.RESPONSE)
                                        .withScenarioSessionId(scenarioSessionId)
                                        .withActionSessionId(actionSessionId)
                                        .withContext(
                                            JournalEntry.Context(
                                                requestId = requestId,
                                                serverData = if (isAuthorize) {
                                                    "<<confidential data deleted>>"
                                                } else {
                                                    // Only non-authorize responses have their body
                                                    // written to the journal.
                                                    body
                                                },
                                            )
                                        )
                                        .build()
                                )
                            } else {
                                // Error responses are logged twice: once as a journal error
                                // carrying the status, and once as a "server" message.
                                JournalLogger.instance.logError(
                                    message = body,
                                    errorContext = JournalEntry.Context.ErrorContext(
                                        traceId = requestId,
                                        errorCode = response.e(),
                                    ),
                                    scenarioSessionId = scenarioSessionId,
                                    actionSessionId = actionSessionId,
                                )
                                JournalLogger.instance.logMessage(
                                    tag = "server",
                                    message = "request $requestUrl returned error: $body",
                                )
                            }
                        }
                        .onFailure { error ->
                            JournalLogger.instance.logError(
                                message = error.message,
                                errorContext = JournalEntry.Context.ErrorContext(
                                    traceId = requestId,
                                ),
                                scenarioSessionId = scenarioSessionId,
                                actionSessionId = actionSessionId,
                            )
                            JournalLogger.instance.logMessage(
                                tag = "server",
                                message = "request $requestUrl failed with error: ${error.message}",
                            )
                        }
                        .getOrThrow()
                }
                .d(apiTimeout, TimeUnit.SECONDS)
                .J(apiTimeout, TimeUnit.SECONDS)
                .K(apiTimeout, TimeUnit.SECONDS)
                .b(authenticator ?: b_2.a)
                .c()

            RequestCounter.updateRequestCount(client.w().size)

            return b0_2.b_2()
                .b(baseUrl)
                .a(df.a_2.f())
                .f(client)
                .d()
                .b(ForensicsApi::class.java)
        }
    }
}
