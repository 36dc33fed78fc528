package http2

/**
 * Processed settings. Values may be read by indexing.
 */
internal class Settings {
    // Bitfield of which ids have a value in [values].
    private var presentFlags = 0
    private val values = IntArray(COUNT)

    operator fun get(id: Int): Int {
        // Does not check presence: an unset id in range returns 0, and an id outside 0 until COUNT
        // throws.
        return values[id]
    }

    fun headerTableSize(): Int {
        // 0x2 is 1 shl HEADER_TABLE_SIZE; -1 means the value was never set.
        return if (presentFlags and 0x2 != 0) values[HEADER_TABLE_SIZE] else -1
    }

    fun initialWindowSize(): Int {
        // 0x80 is 1 shl INITIAL_WINDOW_SIZE; an unset value reads as 65535.
        return if (presentFlags and 0x80 != 0) values[INITIAL_WINDOW_SIZE] else 65535
    }

    fun maxConcurrentStreams(): Int {
        return if (presentFlags and 0x10 != 0) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
    }

    fun maxFrameSize(defaultValue: Int): Int {
        return if (presentFlags and 0x20 != 0) values[MAX_FRAME_SIZE] else defaultValue
    }

    fun isSet(id: Int): Boolean {
        return presentFlags and (1 shl id) != 0
    }

    /** Overrides this with all of the [other] values. */
    fun merge(other: Settings) {
        for (i in 0 until COUNT) {
            if (other.isSet(i)) set(i, other[i])
        }
    }

    fun set(id: Int, value: Int): Settings {
        if ((id < 0) || (id >= values.size)) {
            // Ids outside the values range are ignored.
        } else {
            // Setting the bit is what makes isSet, size and merge see the value.
            presentFlags = presentFlags or (1 shl id)
            values[id] = value
        }
        return this
    }

    fun size(): Int {
        // After set(1, x) and set(7, y), this returns 2.
        return Integer.bitCount(presentFlags)
    }

    companion object {
        const val INITIAL_WINDOW_SIZE = 7
        const val MAX_FRAME_SIZE = 5
        const val HEADER_TABLE_SIZE = 1
         //* Number of settings.
        const val COUNT = 10
        private const val MAX_CONCURRENT_STREAMS = 4
    }
}
