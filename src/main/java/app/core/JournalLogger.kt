/*
 * Records liveness check events in the journal: each method wraps its arguments in a Context,
 * tagged with one EventType and a scenario session id. Start and finish entries carry the actions
 * list, while failed-action and camera-resolution entries carry a single value.
 */
package app.core

import com.zenmebex.liveness.sdk.logging.JournalEntry.Builder
import com.zenmebex.liveness.sdk.logging.JournalEntry.Context
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.logging.JournalEntry.EventType

/**
 * Each method builds one journal entry and only enqueues it with the journal's JournalLogger.
 */
object JournalLogger {

	/**
	 * The ML core type and the analyses request are fixed here, so every CHECK_START entry carries
	 * the same values whatever the caller passes.
	 */
	fun logCheckStart(
		scenarioSessionId: String?,
		actions: List<String>,
		cameraInfo: Context.CameraInfo?
	) {
		app.journal.JournalLogger.enqueue(
			Builder(EventType.CHECK_START)
				.withScenarioSessionId(scenarioSessionId)
				.withContext(
					Context(
						actions = actions,
						mlCoreType = "podium",
						analyses = AnalysesRequest(listOf("podium_lite 0008")),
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
		app.journal.JournalLogger.enqueue(
			Builder(EventType.CHECK_FINISH)
				.withScenarioSessionId(scenarioSessionId)
				.withContext(
					Context(
						actions = actions,
						message = lastAction
					)
				)
				.build()
		)
	}

	/**
	 * The failed action's name is stored in the Context's folderId field.
	 */
	fun logActionFailed(
		sessionId: String?,
		action: String?
	) {
		app.journal.JournalLogger.enqueue(
			Builder(EventType.ACTION_FAILED)
				.withScenarioSessionId(sessionId)
				.withContext(
					Context(
						folderId = action
					)
				)
				.build()
		)
	}

	/**
	 * The resolution strings go into the Context's response field.
	 */
	fun logCameraResolutions(
		sessionId: String?,
		cameraResolutions: List<String>
	) {
		app.journal.JournalLogger.enqueue(
			Builder(EventType.CAMERA_RESOLUTIONS)
				.withScenarioSessionId(sessionId)
				.withContext(
					Context(response = cameraResolutions)
				)
				.build()
		)
	}
}
