/*
 * Checks which ActionMode sequence each action task reports for a scripted run of face frames,
 * under Robolectric with simulated time. The listener records every mode and result code; perform
 * creates the task from its ActionType, feeds 1.1 s of ready frames and then 5.5 s of action
 * frames, and returns the modes without repeats in first-seen order. face() builds a single
 * centred face whose eye, smile and yaw values each test varies.
 */
package app.liveness.action

import android.graphics.RectF
import android.os.Looper
import android.util.Size
import app.liveness.capture.ActionType
import app.liveness.steps.OvalStepIds
import app.liveness.action.LivenessAction.ActionMode
import com.zenmebex.liveness.sdk.core.OzLivenessInitializer
import com.zenmebex.liveness.sdk.logging.JournalEntry
import liveness.face.FaceAnalysisListener.FaceAnalysis
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActionStatesTest {
    /**
     * Both lists grow across calls within a test, so a test that performs twice clears modes
     * between runs.
     */
    private val modes = mutableListOf<ActionMode>()
    private val codes = mutableListOf<Int?>()

    private val listener = object : LivenessAction.ActionListener {
        override fun setHint(faceAnalysis: FaceAnalysis?, hint: String?) = Unit
        override fun setTimeMs(value: Long) = Unit
        override fun setScale(value: Float) = Unit
        override fun setStatuses(value: List<LivenessAction.FaceStatus>) = Unit
        override fun setActionMode(value: ActionMode) {
            modes += value
        }
        override val actions = JournalEntry.Context()
        override fun setResultCode(hint: Int?) {
            codes += hint
        }
        override val sessionInfo = JournalEntry.Context.Attempts()
        override val currentSessionId = "scenario"
    }

    @Before
    fun startSdk() {
        OzLivenessInitializer().create(RuntimeEnvironment.getApplication())
    }

    /** A single face, centred in a 480x640 frame and sized to the default oval. */
    private fun face(eyes: Float = 0.9f, smile: Float = 0.1f, yaw: Float = 0f) = FaceAnalysis(
        Size(480, 640), 1, RectF(73f, 153f, 407f, 487f),
        eyes, eyes, 0f, yaw, 0f, smile, smile, 1f,
        0f, 0f, 0f, 0f, 0.8f, 300f, 0.95f, 0.8f, null,
    )

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Holds the face still for a second, then shows the action's face for 5.5 s. */
    private fun perform(type: ActionType, ready: FaceAnalysis, done: FaceAnalysis): List<ActionMode> {
        // 11 frames at 100 ms give 1.1 s of a still face; the 55 that follow give 5.5 s, within
        // which the tests expect either SUCCESS or TIMEOUT.
        val action = type.createTask(listener, LivenessAction.ActionParams(false))
        repeat(11) {
            action.analyze(ready.analyzedSize, ready, ready)
            pass(100)
        }
        repeat(55) {
            action.analyze(done.analyzedSize, done, done)
            pass(100)
        }
        return modes.distinct()
    }

    private val passed = listOf(ActionMode.PREPARING, ActionMode.STARTED, ActionMode.COMPLETED, ActionMode.SUCCESS)

    @Test
    fun blinkPassesOnClosedEyes() {
        assertEquals(passed, perform(ActionType.EyeBlink, face(), face(eyes = 0.1f)))
    }

    @Test
    fun smilePassesOnAGrowingSmileOnly() {
        assertEquals(passed, perform(ActionType.Smile, face(), face(smile = 0.7f)))
        modes.clear()
        // A smile held at 0.1 never grows, so the second run stops at TIMEOUT with no COMPLETED or
        // SUCCESS.
        assertEquals(listOf(ActionMode.PREPARING, ActionMode.STARTED, ActionMode.TIMEOUT), perform(ActionType.Smile, face(), face()))
    }

    @Test
    fun scanPassesAfterItsScanTime() {
        assertEquals(passed, perform(ActionType.Scan, face(), face()))
    }

    @Test
    fun headTurnPassesPastThirtyDegrees() {
        assertEquals(passed, perform(ActionType.HeadLeft, face(), face(yaw = 35f)))
    }

    @Test
    fun actionWaitsWhileTheFaceIsNotReady() {
        // Smiling already in the ready frames keeps the task in PREPARING for the whole 6.6 s.
        assertEquals(listOf(ActionMode.PREPARING), perform(ActionType.Smile, face(smile = 0.7f), face(smile = 0.7f)))
    }

    @Test
    fun faceSizeHintsTellWhichWayToMove() {
        val action = ActionType.Blank.createTask(listener, LivenessAction.ActionParams(false))
        // inset with -60 grows the box in place by 60 px on each side, from 334 to 454 px square,
        // giving TOO_CLOSE; inset 60 shrinks a fresh box to 214 px, giving TOO_FAR. Each face()
        // call makes a new box, so the two edits don't add up.
        val big = face().apply { boundingBox.inset(-60f, -60f) }
        action.analyze(big.analyzedSize, big, big)
        assertEquals(OvalStepIds.TOO_CLOSE, codes.last())
        val small = face().apply { boundingBox.inset(60f, 60f) }
        action.analyze(small.analyzedSize, small, small)
        assertEquals(OvalStepIds.TOO_FAR, codes.last())
    }
}
