/*
 * Loads, checks and keeps the active license for the process in a single shared object.
 * loadLicense runs selectLicense on a worker thread and waits for it. selectLicense orders and
 * filters the candidate sources, parses each one through parseLicenseSource, and stores the first
 * valid result as currentPayload. Every failure becomes a LicenseException, so the messages from
 * several sources can be joined into one report. The feature queries read the stored payload and
 * throw until a load has succeeded.
 */
package app.license

import app.errors.ApiError
import android.content.Context
import android.content.res.Resources
import android.util.Base64
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.security.CryptoModule
import com.zenmebex.liveness.sdk.security.model.GetABTestingConfigurationResponse
import com.zenmebex.liveness.sdk.security.model.License
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import exceptions.LicenseException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import sdk.liveness.session.ResultListener
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object LicenseManager {
    var configs: GetABTestingConfigurationResponse? = null
        private set

    private var currentPayload: LicensePayload? = null

    private val gson = Gson()

    /**
     * currentPayload is set only by a successful selectLicense, so every feature query throws
     * until a license has loaded.
     */
    private fun ensureInitialized() {
        if (currentPayload == null) {
            throw LicenseException("License is not initialized. Call 'OzLivenessSDK.init before using SDK")
        }
    }

    /**
     * Formats one failed source as a new line "<source> - <message>", using
     * LicenseException.errorMessage when it is available and the plain exception message
     * otherwise; joinToString then joins these lines with ", ".
     */
    private object FailureMessageFormatter : (Pair<LicenseSource, Result<Pair<License, LicensePayload>>>) -> CharSequence {
        override fun invoke(it: Pair<LicenseSource, Result<Pair<License, LicensePayload>>>): CharSequence {
            val source = it.first
            val result = it.second

            val exception = result.exceptionOrNull()
            return StringBuilder()
                .append('\n')
                .append(source)
                .append(" - ")
                .append(exception?.let { it as? LicenseException }?.errorMessage ?: exception?.message)
                .toString()
        }
    }

    private fun selectLicense(
        licenseSources: List<LicenseSource>,
        onConfigsUpdated: (Boolean) -> Unit,
        context: Context,
    ): LicensePayload {
        // Thrown when no source survives filtering, for example when every source is a file path
        // that does not exist.
        val fileNotFoundError = LicenseException("App must have a license")

        // File sources are tried before bundled assets; missing files are skipped
        val existingSources = licenseSources.sortedWith { a, b -> compareValues(a is LicenseSource.LicenseAssetSource, b is LicenseSource.LicenseAssetSource) }
            .filter { it !is LicenseSource.LicenseFileSource || File(it.path).exists() }
            .takeIf { it.isNotEmpty() }
            ?: throw fileNotFoundError

        // Every remaining source is parsed, even after one has succeeded, so a failure report can
        // name the reason for each of them.
        val licenses = existingSources.map { it to parseLicenseSource(context, it) }
        // Throws only when every source failed, with one reason line per source.
        if (licenses.isEmpty() || licenses.all { it.second.isFailure }) {
            throw LicenseException(licenses.joinToString(transform = FailureMessageFormatter))
        }

        // Takes the first success in sorted order, so a valid file wins over a valid bundled
        // asset.
        val licensePayload = licenses.firstOrNull { it.second.isSuccess }?.second?.getOrNull()?.second
            ?: throw fileNotFoundError

        // The configs are compared with equals. On the first load oldConfig is null, so the
        // callback receives true whenever the new configs are non-null.
        val oldConfig = currentPayload?.configs
        currentPayload = licensePayload
        onConfigsUpdated(licensePayload.configs != oldConfig)
        return licensePayload
    }

    @Suppress("BlockingMethodInNonBlockingContext", "TooGenericExceptionCaught")
    private fun parseLicenseSource(context: Context, licenseSource: LicenseSource): Result<Pair<License, LicensePayload>> = runCatching {
        val textLicense = when (licenseSource) {
            is LicenseSource.LicenseAssetSource -> {
                CoreInternal.context.resources
                    .takeIf { licenseSource.assetId != Resources.ID_NULL }
                    ?.openRawResource(licenseSource.assetId)
                    ?.readBytes()
                    ?.toString(Charsets.UTF_8)
            }

            is LicenseSource.LicenseFileSource -> {
                File(licenseSource.path).readBytes().takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
            }
        }

        val license = gson.fromJson<License>(textLicense, License::class.java)
        val licensePayload = gson.fromJson<LicensePayload>(
            Base64.decode(license.payloadB64, Base64.NO_WRAP).toString(Charsets.UTF_8),
            LicensePayload::class.java
        )

        // The checks run in this order: format, expiry, application id, then signature. The
        // message therefore reports the first check that fails.
        if (licensePayload.features == null) {
            throw LicenseException("Bad license format")
        }
        val supportedAppIds = licensePayload.appIds
        val expires = licensePayload.expires
        if (expires == null || supportedAppIds == null) {
            throw LicenseException("Bad license format")
        }
        // expires is in seconds and is scaled to milliseconds before the comparison; for example,
        // expires = 1_700 becomes 1_700_000 ms, and any current time after that counts as expired.
        val licenseExpired = System.currentTimeMillis() - expires * 1_000f > 0f
        if (licenseExpired) {
            throw LicenseException("License is expired")
        }
        // The app's package name must appear in appIds; the error lists every allowed id.
        if (!supportedAppIds.contains(context.packageName)) {
            throw LicenseException("License does not support this applicationId. Supported ids are: ${supportedAppIds.joinToString()}")
        }

        val isCorrectLicense = CryptoModule.verifyLicense(license)
        if (!isCorrectLicense) {
            throw LicenseException("Corrupted license")
        }

        license to licensePayload
    }
        .recoverCatching { cause ->
            when (cause) {
                is JsonSyntaxException -> throw LicenseException(cause.message ?: "can't parse a license")
                is LicenseException -> throw cause
                else -> throw LicenseException(cause.message ?: "can't fetch a license")
            }
        }

    fun loadLicense(
        context: Context,
        licenseSources: List<LicenseSource>,
        statusListener: ResultListener<LicensePayload>?,
        onConfigsUpdated: (Boolean) -> Unit,
    ) {
        // Future.get blocks the caller until selectLicense finishes and wraps any thrown exception
        // in an ExecutionException, which is why only its cause is passed to ApiError.
        val payload = kotlin.runCatching {
            Executors.newSingleThreadExecutor()
                .submit(Callable { selectLicense(licenseSources, onConfigsUpdated, context) })
                .get()
        }

        if (payload.isSuccess) {
            statusListener?.onSuccess(payload.getOrThrow())
        }
        payload.exceptionOrNull()?.let {
            // When there is no listener, the wrapped exception is rethrown to the caller.
            statusListener?.onError(ApiError(cause = it.cause)) ?: throw it
        }
    }

    fun isLivenessEnabled(): Boolean {
        ensureInitialized()

        // A missing features object or a missing flag counts as disabled.
        return currentPayload?.features?.liveness == true
    }

    fun isWatermarkEnabled(): Boolean {
        ensureInitialized()

        return currentPayload?.features?.watermark == true
    }
}
