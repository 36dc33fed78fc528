package app.liveness.capture

/**
 * The action kinds under the name the session and the actions use.
 */
typealias ActionType = LivenessAction
