/*
 * Declares the Retrofit endpoints of the forensics backend and builds the client that calls them.
 * createApi adds one OkHttp interceptor to the client. For each request it stamps device and app
 * headers and journals the request, then journals the response or failure before returning or
 * rethrowing it. Authorization URLs are recognised by a path prefix so that their response bodies
 * are masked in the journal. isTrackedUrl exposes the same test, plus the ab-testing path, to
 * other callers. Journal session ids come from the global DeviceNames fields as each request
 * passes through.
 */
package liveness.network

import android.os.Build

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.network.model.AddFolderResponse
import com.zenmebex.liveness.sdk.network.model.AuthResponse
import com.zenmebex.liveness.sdk.network.model.EventSessionsRequest
import com.zenmebex.liveness.sdk.network.model.Media
import com.zenmebex.liveness.sdk.network.model.RefreshTokenRequest

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

import app.journal.JournalLogger
import liveness.abtesting.AbTestingConfigs
import liveness.device.DeviceInfo

import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import java.util.concurrent.TimeUnit

/**
 * Retrofit generates the implementation. Each suspend method performs its call and throws on a
 * transport error or a non-2xx status.
 */
internal interface ForensicsApi {

    /**
     * The path has no leading slash, so it resolves under the base URL's path, while the
     * leading-slash paths below resolve from the host root.
     */
    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache",
    )
    @POST("api/authorize/refresh")
    suspend fun refreshToken(
        @Header("X-Forensic-Access-Token") token: String,
        @Body tokenRequest: RefreshTokenRequest,
    ): AuthResponse

    /**
     * Multipart upload of one file part plus a payload part named payload, and Gson parses the
     * reply as a list of Media.
     */
    @Multipart
    @POST("/api/folders/{folder_id}/media")
    suspend fun uploadMedia(
        @Header("X-Lamb-TraceID") requestId: String,
        @Path("folder_id") folder_id: String,
        @Part attachment: MultipartBody.Part,
        @Part("payload") payload: RequestBody,
    ): List<Media>

    /**
     * Returns Unit, so no response model is parsed and only the status matters.
     */
    @POST("/api/event_sessions")
    suspend fun createEventSession(
        @Header("X-Lamb-TraceID") requestId: String,
        @Body scanReport: EventSessionsRequest,
    )

    /**
     * The X-Lamb-TraceID header set by these endpoints is what the interceptor reads back as the
     * journal's requestId.
     */
    @Multipart
    @POST("/api/folders")
    suspend fun createFolder(
        @Header("X-Lamb-TraceID") requestId: String,
        @Part("payload") payload: RequestBody,
    ): AddFolderResponse

    /**
     * Sends no trace header, so journal entries for this call carry a null requestId.
     */
    @GET("/api/ab-testings-configs")
    suspend fun getAbTestingConfigs(): AbTestingConfigs

    companion object {

        /**
         * Builds the base URL with api/authorize/ appended and tests it as a string prefix. For
         * example, base path /x/ gives /x/api/authorize/, which /x/api/authorize/refresh matches.
         * An unparsable baseUrl makes toHttpUrl throw.
         */
        private fun isAuthorizeUrl(baseUrl: String, url: HttpUrl): Boolean {
            val authUrl = baseUrl.toHttpUrl()
                .newBuilder()
                .addPathSegments("api/authorize/")
                .build()
                .toString()
            return url.toString().startsWith(authUrl)
        }

        /**
         * @return true if [url] is an authorization url or the ab-testing configs url
         */
        fun isTrackedUrl(baseUrl: String, url: HttpUrl): Boolean {
            // A substring test, so the ab-testing path matches under any host or prefix, unlike
            // the anchored authorization check.
            return isAuthorizeUrl(baseUrl, url) ||
                    url.toString().contains("/api/ab-testings-configs")
        }

        fun createApi(
            baseUrl: String,
            authenticator: Authenticator?,
        ): ForensicsApi {
            // Falls back to device() when familyName is empty or literally unknown. For example,
            // familyName "", device "A" and deviceName "B" give "A B".
            val family = with(DeviceInfo) {
                val familyName = familyName().ifEmpty { "unknown" }
                    .takeIf { it != "unknown" }
                    ?: device().ifEmpty { "unknown" }
                val deviceName = deviceName().ifEmpty { "unknown" }
                "$familyName $deviceName"
            }
            // The context, package info and build string are read once per created client and
            // captured by the interceptor for every request.
            val context = CoreInternal.context
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)!!
            // longVersionCode exists only from API 28, so older devices use the int versionCode.
            val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode.toString() else
                packageInfo.versionCode.toString()
            // The same 90 seconds bounds connecting, reading and writing, each separately.
            val apiTimeout = 90L
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                        .addHeader("X-Lamb-Device-Platform", "android")
                        .addHeader("X-Lamb-Device-OS-Version", Build.VERSION.RELEASE)
                        .addHeader("X-Lamb-Device-Family", family)
                        .addHeader(
                            "X-Lamb-Device-Locale",
                            context.resources.configuration.locale.language
                        )
                        .addHeader("X-Lamb-App-Identifier", context.packageName)
                        .addHeader("X-Lamb-App-Version", packageInfo.versionName!!)
                        .addHeader("X-Lamb-App-Build", build)
                        .addHeader("X-Lamb-OZSDK-Version", "6.3.6")
                        .addHeader("X-Forensic-SDK-Version", "6.3.6")
                        .addHeader("X-Forensic-SDK-Build", "60306")
                        .addHeader("X-Forensic-SDK-Bundle-ID", context.packageName)
                        .build()
                    val requestUrl = request.url
                    val isAuthorize = isAuthorizeUrl(baseUrl, requestUrl)
                    // The globals are sampled once per request, so a request and its response
                    // entries share ids even if DeviceNames changes mid-call.
                    val scenarioSessionId = DeviceNames.model
                    val actionSessionId = DeviceNames.brand
                    // Read from the endpoint's own header, so it is null for calls that set none.
                    val requestId = request.header("X-Lamb-TraceID")
                    JournalLogger.instance.enqueue(
                        JournalEntry.Builder(JournalEntry.EventType.REQUEST)
                            .withScenarioSessionId(scenarioSessionId)
                            .withActionSessionId(actionSessionId)
                            .withContext(
                                JournalEntry.Context(
                                    url = requestUrl.toString(),
                                    method = request.method,
                                    requestId = requestId,
                                )
                            )
                            .build()
                    )
                    // runCatching only observes the outcome for journalling. getOrThrow hands the
                    // response back, or rethrows the original exception so OkHttp and Retrofit
                    // still see it.
                    runCatching { chain.proceed(request) }
                        .onSuccess { response ->
                            val body = response.peekBody(2048).string()
                            // The body above is a peek of at most 2048 bytes that leaves the
                            // response unconsumed for Retrofit, so longer bodies are journalled
                            // truncated. isSuccessful means a 2xx code.
                            if (response.isSuccessful) {
                                JournalLogger.instance.enqueue(
                                    JournalEntry.Builder(JournalEntry.EventType.RESPONSE)
                                        .withScenarioSessionId(scenarioSessionId)
                                        .withActionSessionId(actionSessionId)
                                        .withContext(
                                            JournalEntry.Context(
                                                requestId = requestId,
                                                response = if (isAuthorize) {
                                                    "<<confidential data deleted>>"
                                                } else {
                                                    // Authorization responses are replaced by a marker
                                                    // so their contents never reach the journal.
                                                    body
                                                },
                                            )
                                        )
                                        .build()
                                )
                            } else {
                                // A non-2xx reply is journalled as an error with its status code
                                // but still returned unchanged, and Retrofit then raises its own
                                // error for it. The body here is not masked even for authorization
                                // URLs.
                                JournalLogger.instance.logError(
                                    message = body,
                                    context = JournalEntry.Context.ErrorContext(
                                        requestId = requestId,
                                        errorCode = response.code,
                                    ),
                                    scenarioSessionId = scenarioSessionId,
                                    actionSessionId = actionSessionId,
                                )
                                // The same failure is also written to the plain log under the
                                // server tag.
                                JournalLogger.instance.logMessage(
                                    tag = "server",
                                    message = "request $requestUrl returned error: $body",
                                )
                            }
                        }
                        .onFailure { error ->
                            JournalLogger.instance.logError(
                                message = error.message,
                                context = JournalEntry.Context.ErrorContext(
                                    requestId = requestId,
                                ),
                                scenarioSessionId = scenarioSessionId,
                                actionSessionId = actionSessionId,
                            )
                            // A transport failure has no status code, so only the message and
                            // trace id are recorded.
                            JournalLogger.instance.logMessage(
                                tag = "server",
                                message = "request $requestUrl failed with error: ${error.message}",
                            )
                        }
                        .getOrThrow()
                }
                .connectTimeout(apiTimeout, TimeUnit.SECONDS)
                .readTimeout(apiTimeout, TimeUnit.SECONDS)
                .writeTimeout(apiTimeout, TimeUnit.SECONDS)
                .authenticator(authenticator ?: Authenticator.NONE)
                .build()

            // Passes the number of application interceptors on this client, which is one given the
            // single addInterceptor above.
            RequestCounter.updateRequestCount(client.interceptors.size)

            // Retrofit's builder throws unless baseUrl ends with a slash, and Gson maps the JSON
            // bodies to the model types.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ForensicsApi::class.java)
        }
    }
}
