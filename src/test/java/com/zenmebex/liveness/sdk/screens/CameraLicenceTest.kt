/*
 * Checks that a refused licence stops the liveness flow: fetch reports a licence source's refusal
 * through fetchLicense, and the camera screen throws during setup and finishes with an error
 * result and no media. The second test writes a licence file with every field in place but with
 * base64 of short fixed strings as signature and key, and expects the refusal to name a corrupted
 * licence.
 */
package com.zenmebex.liveness.sdk.screens

import android.app.Activity
import android.util.Base64
import app.errors.ApiError
import app.license.LicenseSource
import app.liveness.capture.LivenessAction
import com.zenmebex.liveness.sdk.core.OzLivenessInitializer
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import exceptions.LicenseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lorravel.app.R
import sdk.liveness.session.LivenessSdk
import sdk.liveness.session.ResultListener
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraLicenceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startSdk() {
        OzLivenessInitializer().create(app)
    }

    private fun fetch(source: LicenseSource): ApiError? {
        // Only an error reported before fetchLicense returns is seen; a success, or a callback
        // that comes later, leaves null.
        var refusal: ApiError? = null
        LivenessSdk.fetchLicense(listOf(source), object : ResultListener<LicensePayload> {
            override fun onSuccess(result: LicensePayload) = Unit
            override fun onError(error: ApiError) {
                refusal = error
            }
        })
        return refusal
    }

    @Test
    fun cameraScreenEndsAtTheLicenceRefusal() {
        val shipped = fetch(LicenseSource.LicenseAssetSource(R.raw.oz_license))
        assertTrue(shipped?.cause is LicenseException)

        val intent = LivenessSdk.buildCameraIntent(listOf(LivenessAction.Smile, LivenessAction.Scan))
        // The intent carries the actions by name, in the order given.
        assertEquals(listOf("Smile", "Scan"), intent.getStringArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")!!.toList())
        val controller = Robolectric.buildActivity(Camera2ActionActivity::class.java, intent)
        // setup() throws the LicenseException; runCatching keeps it so the finished activity can
        // still be checked.
        val refusal = runCatching { controller.setup() }.exceptionOrNull()
        assertTrue(refusal is LicenseException)

        val activity = controller.get()
        assertTrue(activity.isFinishing)
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNotNull(LivenessSdk.getErrorMessage(shadowOf(activity).resultIntent))
        assertEquals(null, LivenessSdk.getMediaResults(shadowOf(activity).resultIntent))
    }

    @Test
    fun wellFormedLicenceIsRefusedAtItsSignature() {
        // The payload names this app's package and the liveness feature, so per the test's name
        // the refusal comes at the signature check.
        val payload = """{"expires": 4102444800, "features": {"liveness": true}, "app_ids": ["${app.packageName}"]}"""
        // NO_WRAP keeps each base64 value on one line inside the JSON string.
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) }
        val file = File(app.filesDir, "licence.json").apply {
            writeText("""{"payload_b64": "${b64(payload)}", "signature": "${b64("sig")}", "enc_public_key": "${b64("key")}"}""")
        }
        val error = fetch(LicenseSource.LicenseFileSource(file.path))
        assertTrue((error?.cause as LicenseException).errorMessage.endsWith("Corrupted license"))
    }
}
