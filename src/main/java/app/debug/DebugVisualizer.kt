package app.debug

/**
 * Whether the SDK draws its debug overlays; a server or licence config change turns it off.
 */
object DebugVisualizer {
    var enabled = false
        private set

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun reset(config: Any?) {
        enabled = false
    }
}
