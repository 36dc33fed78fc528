/*
 * Estimates how far this device's clock is from an NTP server's clock, in milliseconds, by sending
 * one SNTP client packet over UDP to a randomly chosen pool server. queryServer builds the 48-byte
 * request with the write helpers, parses the reply with the read helpers, rejects it through
 * validateResponse and computes the offset. getNetworkTime keeps the last good offset in
 * cachedTime and returns it when a query fails, which gives 0 before any success.
 */
package app.journal

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

internal object NtpClient {

    private var cachedTime = 0L
    private val ntpServers = listOf(
        "0.pool.ntp.org",
        "1.pool.ntp.org",
        "2.pool.ntp.org",
        "3.pool.ntp.org"
    )

    /**
     * Any throw here is caught in queryServer, which then returns null; modes 4 and 5 are the NTP
     * server and broadcast modes.
     */
    private fun validateResponse(leap: Int, mode: Int, stratum: Int, transmitTime: Long) {
        if (leap == 3) throw Exception("unsynchronized server")
        if (mode != 4 && mode != 5) throw Exception("untrusted mode: $mode")
        if (stratum == 0 || stratum > 15) throw Exception("untrusted stratum: $stratum")
        if (transmitTime == 0L) throw Exception("zero transmitTime")
    }

    /**
     * Big-endian unsigned read; the first byte goes through Long so shifting it by 24 cannot go
     * negative, e.g. bytes FF 00 00 01 give 4278190081.
     */
    private fun readUInt32(bytes: ByteArray, offset: Int): Long {
        return ((bytes[offset].toLong() and 0xFF) shl 24) +
                ((bytes[offset + 1].toInt() and 0xFF) shl 16) +
                ((bytes[offset + 2].toInt() and 0xFF) shl 8) +
                (bytes[offset + 3].toInt() and 0xFF)
    }

    /**
     * Converts seconds since 1900 plus a 32-bit binary fraction to Unix milliseconds, 2208988800
     * being the seconds between the 1900 and 1970 epochs; a fraction of 0x80000000 adds 500 ms. An
     * all-zero timestamp means unset and maps to 0.
     */
    private fun readTimestamp(bytes: ByteArray, offset: Int): Long {
        val seconds = readUInt32(bytes, offset)
        val fraction = readUInt32(bytes, offset + 4)

        if (seconds == 0L && fraction == 0L) return 0L

        return (seconds - 2208988800L) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun queryServer(host: String): Long? {
        return try {
            DatagramSocket().use { socket ->
                val address = InetSocketAddress(host, 123)
                socket.connect(address)
                // Applies to receive, so a lost reply throws after 15 seconds and the query
                // returns null.
                socket.soTimeout = 15000

                // One buffer serves both ways: the reply overwrites the request in place before
                // the fields are parsed.
                val buffer = ByteArray(48)
                val request = DatagramPacket(buffer, buffer.size, address)

                buffer[0] = 0x1B // Leap: 0, Version: 3, Mode: 3 (client)

                val requestSystemTime = System.currentTimeMillis()
                val requestTicks = SystemClock.elapsedRealtime()

                // The server echoes this transmit time back as the origin time at offset 24.
                writeTimestamp(buffer, 40, requestSystemTime)
                socket.send(request)

                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)

                val responseTicks = SystemClock.elapsedRealtime()
                // The arrival time comes from the monotonic elapsedRealtime delta, not from a
                // second wall-clock read, so a wall-clock change during the round trip does not
                // distort it.
                val responseTime = requestSystemTime + (responseTicks - requestTicks)

                val mode = buffer[0].toInt() and 0b111
                val leap = (buffer[0].toInt() shr 6) and 0b11
                val stratum = buffer[1].toInt() and 0xFF

                val originTime = readTimestamp(buffer, 24)
                val receiveTime = readTimestamp(buffer, 32)
                val transmitTime = readTimestamp(buffer, 40)

                // Offset is ((T2 - T1) + (T3 - T4)) / 2 with T1 origin, T2 server receive, T3
                // server transmit and T4 local arrival; e.g. 1000, 1600, 1610 and 1030 give (600 +
                // 580) / 2 = 590 ms ahead of the local clock.
                validateResponse(leap, mode, stratum, transmitTime)

                (receiveTime - originTime + transmitTime - responseTime) / 2
            }
        } catch (e: Exception) {
            // Socket, DNS, timeout and validation failures are all printed and reported as null.
            e.printStackTrace()
            null
        }
    }

    /**
     * Stores the low 32 bits big-endian; toByte drops the higher bits.
     */
    private fun writeUInt32(bytes: ByteArray, offset: Int, value: Long) {
        bytes[offset] = (value shr 24).toByte()
        bytes[offset + 1] = (value shr 16).toByte()
        bytes[offset + 2] = (value shr 8).toByte()
        bytes[offset + 3] = value.toByte()
    }

    /**
     * Inverse of readTimestamp: time 1500 gives seconds 1 + 2208988800 and fraction 500 * 2^32 /
     * 1000 = 0x80000000. The low eight fraction bits are replaced by a random value below 255,
     * which changes the time by under 1/2^24 of a second.
     */
    private fun writeTimestamp(bytes: ByteArray, offset: Int, time: Long) {
        if (time == 0L) {
            bytes.fill(0, offset, offset + 8)
            return
        }

        val seconds = time / 1000
        writeUInt32(bytes, offset, seconds + 2208988800L)
        val value = (time - seconds * 1000) * 0x100000000L / 1000
        writeUInt32(bytes, offset + 4, value and 0xFFFFFF00 or (Math.random() * 0xFF).toLong())
    }

    /**
     * Returns an offset to add to local timestamps, not an absolute time; each call tries one
     * server, and a failure returns the previous good offset.
     */
    fun getNetworkTime(): Long {
        val result = queryServer(ntpServers.random())
        if (result != null) cachedTime = result
        return cachedTime
    }
}
