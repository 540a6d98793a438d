/*
 * Tests of the stream framing: writeMessage must produce exactly the bytes of toByteArray,
 * readMessage must rebuild every field, and a negative size or a truncated stream must end in an
 * IOException.
 */
package com.belrevia.bto.lib.protocol

import com.belrevia.bto.lib.protocol.extensions.readMessage
import com.belrevia.bto.lib.protocol.extensions.toByteArray
import com.belrevia.bto.lib.protocol.extensions.writeMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FramingTest {

    private fun read(bytes: ByteArray) = DataInputStream(ByteArrayInputStream(bytes)).readMessage()

    @Test
    fun messagesRoundTripWithLongJson() {
        // The JSON is 9 + 289 + 2 = 300 bytes, the size checked after reading.
        val json = ("{\"text\":\"" + "x".repeat(289) + "\"}").toByteArray()
        val message = BluetoothMessage.createGenericMessage(0x0F, json, byteArrayOf(9, 8, 7))
        val out = ByteArrayOutputStream()
        DataOutputStream(out).writeMessage(message)
        // The stream form and toByteArray must be the same bytes.
        assertArrayEquals(message.toByteArray(), out.toByteArray())

        val back = read(out.toByteArray())
        assertEquals(300, back.jsonData.size)
        assertArrayEquals(json, back.jsonData)
        assertArrayEquals(byteArrayOf(9, 8, 7), back.payloadData)
        assertEquals(message.messageId, back.messageId)
        assertEquals(message.timestamp, back.timestamp)
        assertEquals(BluetoothMessage.END_FLAG, back.endFlag)
    }

    @Test
    fun negativeSizeAndEarlyEndAreIOExceptions() {
        val bytes = BluetoothMessage.createGenericMessage(0x0F, "{}".toByteArray(), byteArrayOf(1)).toByteArray()
        // Writes -1 as a 4-byte int at offset 16, where the test expects a size field.
        ByteBuffer.wrap(bytes).putInt(16, -1)
        assertThrows(IOException::class.java) { read(bytes) }
        val whole = BluetoothMessage.createGenericMessage(0x0F, "{}".toByteArray(), byteArrayOf(1)).toByteArray()
        // Cuts off the last 3 bytes, so the stream ends inside the message.
        assertThrows(IOException::class.java) { read(whole.copyOf(whole.size - 3)) }
    }
}
