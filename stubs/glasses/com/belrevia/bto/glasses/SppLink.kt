// Stand-in for the glasses (a Bluetooth device; this machine has none), driven through
// Robolectric's Bluetooth shadows: the glasses' end of one SPP (RFCOMM) connection.
package com.belrevia.bto.glasses

import android.bluetooth.BluetoothSocket
import com.belrevia.bto.lib.protocol.extensions.readMessage
import com.belrevia.bto.lib.protocol.extensions.toByteArray
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Reads the app's frames from the socket and writes the glasses' answers back. The shadow's pipes
 * fail a read once the last thread that wrote has died, and the app writes from short-lived
 * threads too, so the app's output is polled instead. The thread lives until the app closes the
 * socket: it is the writer of what the app reads, and the app's reader fails once it is gone.
 */
internal class SppLink(
    private val glasses: Glasses,
    private val socket: BluetoothSocket
) : Thread("glasses-spp-${glasses.address}") {
    private val shadow = shadowOf(socket)

    init {
        isDaemon = true
    }

    override fun run() {
        try {
            while (state() == "INIT" && glasses.isRegistered) sleep(5)
            serve()
            while (!ended()) sleep(10)
        } catch (e: InterruptedException) {
            // Asked to stop.
        }
        // Like a closed socket, this ends a read that the app still has waiting.
        shadow.inputStreamFeeder.close()
    }

    private fun serve() {
        val input = DataInputStream(AppOutput())
        try {
            while (true) {
                val answer = glasses.answer(input.readMessage()) ?: continue
                shadow.inputStreamFeeder.write(answer.toByteArray())
                shadow.inputStreamFeeder.flush()
            }
        } catch (e: IOException) {
            // The app closed its side, sent a broken frame, or stopped reading.
        }
    }

    /** The shadow socket's own state: INIT, CONNECTED or CLOSED. */
    private fun state() = ReflectionHelpers.getField<Any>(shadow, "state").toString()

    private fun ended() = state() == "CLOSED" || !glasses.isRegistered

    /** What the app wrote; the end of stream once the app has closed the socket. */
    private inner class AppOutput : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            val sink = shadow.outputStreamSink
            while (true) {
                val available = sink.available()
                if (available > 0) return sink.read(b, off, minOf(len, available))
                if (ended()) return -1
                sleep(2)
            }
        }
    }
}
