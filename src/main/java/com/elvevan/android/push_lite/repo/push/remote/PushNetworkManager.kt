/*
 * Sends one blocking HTTP POST per call and hands the parsed JSON object to the caller's decoder.
 * Network failures, non-success status codes and unparseable answers all leave as
 * PushServerErrorException.
 */
package com.elvevan.android.push_lite.repo.push.remote

import android.content.Context
import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.logger.Logger
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore
import com.elvevan.android.push_lite.repo.push.remote.api.BaseRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Posts a request's JSON to the configured server URL plus the request's path, and decodes the
 * JSON answer.
 */
class PushNetworkManager(
    context: Context,
    preferenceStore: PreferenceStore,
    private val configuration: Configuration
) {
    private val client = OkHttpClient()

    @Throws(PushServerErrorException::class)
    fun <T> execute(request: BaseRequest, decode: (JSONObject) -> T): T {
        val url = configuration.serverUrl.trimEnd('/') + request.path
        try {
            val body = request.json.toString()
            Logger.d("POST $url $body")
            val httpRequest = Request.Builder().url(url)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // execute blocks the calling thread, and use closes the response on every exit path.
            client.newCall(httpRequest).execute().use { response ->
                val answer = response.body?.string().orEmpty()
                Logger.d("Answer ${response.code} $answer")
                // The body is read before the status check, so it appears in the log and in the
                // HTTP error message.
                if (!response.isSuccessful) {
                    throw PushServerErrorException("HTTP ${response.code} from $url: $answer")
                }
                // An empty success body makes JSONObject throw JSONException, which is reported as
                // an unreadable answer.
                return decode(JSONObject(answer))
            }
        } catch (e: IOException) {
            throw PushServerErrorException("Push server $url unreachable: ${e.message}", e)
        } catch (e: JSONException) {
            throw PushServerErrorException("Unreadable answer from $url: ${e.message}", e)
        }
    }
}
