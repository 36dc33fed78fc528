package app.core

import app.journal.JournalManager
import com.zenmebex.liveness.sdk.logging.JournalEntry.Builder
import com.zenmebex.liveness.sdk.logging.JournalEntry.Context2
import com.zenmebex.liveness.sdk.logging.JournalEntry.EventType

/**
 * Each method builds one journal entry and only enqueues it with JournalManager.
 */
object JournalLogger {

	fun logCheckStart(
		scenarioSessionId: String?,
		actions: List<String>,
		cameraInfo: Context2.CameraInfo?
	) {
		// Check start adds fixed ML core and analysis labels to the caller's actions and camera
		// info.
		JournalManager.instance.enqueue(
			Builder(EventType.CHECK_START)
				.withScenarioSessionId(scenarioSessionId)
				.withContext(
					Context2(
						actions = actions,
						mlCoreType = "podium",
						analyses = listOf("podium_lite 0008"),
						cameraInfo = cameraInfo
					)
				)
				.build()
		)
	}

	fun logCheckFinish(
		scenarioSessionId: String?,
		actions: List<String>,
		lastAction: String?
	) {
		JournalManager.instance.enqueue(
			Builder(EventType.CHECK_FINISH)
				.withScenarioSessionId(scenarioSessionId)
				.withContext(
					Context2(
						actions = actions,
						message = lastAction
					)
				)
				.build()
		)
	}

	fun logActionFailed(
		sessionId: String?,
		action: String?
	) {
		// The failed action's name is stored in the folderId field.
		JournalManager.instance.enqueue(
			Builder(EventType.ACTION_FAILED)
				.withScenarioSessionId(sessionId)
				.withContext(
					Context2(
						folderId = action
					)
				)
				.build()
		)
	}

	fun logCameraResolutions(
		sessionId: String?,
		cameraResolutions: List<String>
	) {
		// Resolution strings are carried in the response field.
		JournalManager.instance.enqueue(
			Builder(EventType.CAMERA_RESOLUTIONS)
				.withScenarioSessionId(sessionId)
				.withContext(
					Context2(response = cameraResolutions)
				)
				.build()
		)
	}
}
