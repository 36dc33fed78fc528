/*
 * Drives a LivenessActionSession whose one action is a smile through a recording host, under
 * Robolectric with simulated main-looper time. FakeHost turns the session's retry and
 * attempts-exhausted callbacks into entries of events, and its hints into hints, so each test
 * compares those lists. timeOutTwice feeds a face that never smiles until the action times out,
 * twice, so the attempt limit given as an intent extra decides between a retry and giving up.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.os.Looper
import android.util.Size
import android.widget.TextView
import app.liveness.capture.CaptureMedia
import app.liveness.capture.LivenessAction
import app.liveness.steps.OvalStepIds
import com.zenmebex.liveness.sdk.core.OzLivenessInitializer
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import liveness.face.FaceAnalysisListener.FaceAnalysis
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.liveness.session.LivenessSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionAttemptsTest {
    private val events = mutableListOf<String>()
    private val hints = mutableListOf<Int?>()

    /**
     * Inner, so its callbacks append to the enclosing test's lists; JUnit makes a new test
     * instance per test, so the lists start empty.
     */
    private inner class FakeHost(override val activity: Activity) : LivenessActionSession.Host {
        override val context: Context get() = activity
        override val sessionId = "scenario"
        override val journalInfo: JournalEntry.Context.CameraInfo? = null
        override val ovalView = OzOvalView(activity, Robolectric.buildAttributeSet().build())
        override val previewView = TextView(activity)
        override fun showMessage(message: String) = Unit
        override fun showSuccess() = Unit
        override fun showHint(hintResId: Int?) {
            hints += hintResId
        }
        override fun resetFaceState() = Unit
        override fun onTimeoutLimitReached() {
            events += "retry"
        }
        override fun onActionsFinished(results: List<CaptureMedia.VideoMedia>?) = Unit
        override fun onAttemptsExhausted() {
            events += "exhausted"
        }
    }

    /**
     * Same argument order as ActionStatesTest's face(): eyes 0.9, yaw 0, smile 0.1, so no smile is
     * seen; the box is 334 px square, centred at (240, 320), the middle of the 480x640 frame.
     */
    private val face = FaceAnalysis(
        Size(480, 640), 1, RectF(73f, 153f, 407f, 487f),
        0.9f, 0.9f, 0f, 0f, 0f, 0.1f, 0.1f, 1f, 0f, 0f, 0f, 0f, 0.8f, 300f, 0.95f, 0.8f, null,
    )

    /** Starts a session whose one action is a smile, with the given attempt limit. */
    private fun startSmileSession(attempts: Int?): LivenessActionSession {
        OzLivenessInitializer().create(RuntimeEnvironment.getApplication())
        val intent = LivenessSdk.buildCameraIntent(listOf(LivenessAction.Smile))
        // No extra is put for null, which is the unlimited case the second test checks.
        attempts?.let { intent.putExtra("com.zenmebex.liveness.sdk.ATTEMPTS", it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return LivenessActionSession(intent, FakeHost(activity)).also { it.logActionCompleted() }
    }

    /** Runs two timed-out attempts of a smile nobody makes. */
    private fun timeOutTwice(attempts: Int?): List<String> {
        val session = startSmileSession(attempts)
        // The restart is sent only between attempts; the first attempt needs none.
        repeat(2) { attempt ->
            if (attempt > 0) session.finishActionWithMessage("restart after timeout. New attempt", null)
            // 70 frames 100 ms apart make 7 s of simulated time per attempt; idleFor advances the
            // looper clock so delayed work posted there runs, and the tests rely on the timeout
            // falling within that span.
            repeat(70) {
                session.onFaceData(face, face, null)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
        return events
    }

    @Test
    fun timeoutsRetryUntilTheAttemptsAreUsedUp() {
        assertEquals(listOf("retry", "exhausted"), timeOutTwice(2))
    }

    @Test
    fun withoutALimitEveryTimeoutRetries() {
        assertEquals(listOf("retry", "retry"), timeOutTwice(null))
    }

    @Test
    fun twoMultipleFaceFramesInARowShowTheHint() {
        val session = startSmileSession(null)
        // Two results with 2 as the first argument and no frame data; the list equality fails on
        // any extra or null hint after the 100 ms idle.
        repeat(2) { session.handleFrameResult(2, null, null, null) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(OvalStepIds.MULTIPLE_FACES), hints)
    }
}
