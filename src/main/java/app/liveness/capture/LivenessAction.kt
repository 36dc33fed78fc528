/*
 * Lists the liveness gestures a user can be asked to perform and maps each one to the check object
 * that runs it. createTask builds a fresh check for the given listener and params. Because the
 * when is exhaustive, a new constant will not compile until it gets a branch.
 */
package app.liveness.capture

import app.face.oval.ZoomInOvalState
import app.face.oval.ZoomOutOvalState
import app.liveness.action.BlankSelfieCheck
import app.liveness.action.EyesSelfieCheck
import app.liveness.action.LivenessAction.ActionListener
import app.liveness.action.LivenessAction.ActionParams
import app.liveness.action.OneShotSelfieCheck
import app.liveness.action.ScanSelfieCheck
import app.liveness.action.SmileSelfieCheck
import selfie.VideoSelfieDownDetector
import selfie.VideoSelfieHighDetector
import selfie.VideoSelfieLeftDetector
import selfie.VideoSelfieRightDetector

enum class LivenessAction {
	Smile,
	ZoomIn,
	ZoomOut,
	EyeBlink,
	HeadUp,
	HeadDown,
	HeadLeft,
	HeadRight,
	Scan,
	Blank,
	OneShot,
	;

	/**
	 * Returns the LivenessAction type from the action package, which shares this enum's name but
	 * is a different type. Each call constructs a new check instance.
	 */
	fun createTask(listener: ActionListener, parameters: ActionParams): app.liveness.action.LivenessAction =
		when (this) {
			Smile -> SmileSelfieCheck(listener, parameters)
			ZoomIn -> ZoomInOvalState(listener, parameters)
			ZoomOut -> ZoomOutOvalState(listener, parameters)
			EyeBlink -> EyesSelfieCheck(listener, parameters)
			HeadUp -> VideoSelfieHighDetector(listener, parameters)
			HeadDown -> VideoSelfieDownDetector(listener, parameters)
			HeadLeft -> VideoSelfieLeftDetector(listener, parameters)
			HeadRight -> VideoSelfieRightDetector(listener, parameters)
			Scan -> ScanSelfieCheck(listener, parameters)
			Blank -> BlankSelfieCheck(listener, parameters)
			OneShot -> OneShotSelfieCheck(listener, parameters)
		}

	companion object
}
