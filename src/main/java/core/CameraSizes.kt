package core

import android.util.Size
import android.view.Surface

/**
 * Picks the camera's video and preview sizes.
 */
object CameraSizes {
    private const val MAX_VIDEO_WIDTH = 1920

    /**
     * Whether the sensor's axes are turned against the display's, so that width and height swap.
     */
    fun isSensorRotated(sensorRotation: Int, displayRotation: Int): Boolean = when (displayRotation) {
        Surface.ROTATION_0, Surface.ROTATION_180 -> sensorRotation == 90 || sensorRotation == 270
        else -> sensorRotation == 0 || sensorRotation == 180
    }

    /**
     * The largest 16:9 size up to 1920 wide; without one, the largest size up to that width, or
     * else the first.
     */
    fun chooseVideoSize(sizes: Array<Size>): Size {
        val fitting = sizes.filter { it.width <= MAX_VIDEO_WIDTH }
        return fitting.filter { it.width * 9 == it.height * 16 }.maxByOrNull { it.width * it.height }
            ?: fitting.maxByOrNull { it.width * it.height }
            ?: sizes.first()
    }

    /**
     * The smallest size that covers the display; if none does, the largest.
     */
    fun choosePreviewSize(sizes: Array<Size>, displayWidth: Int, displayHeight: Int): Size =
        sizes.filter { it.width >= displayWidth && it.height >= displayHeight }.minByOrNull { it.width * it.height }
            ?: sizes.maxByOrNull { it.width * it.height }!!
}
