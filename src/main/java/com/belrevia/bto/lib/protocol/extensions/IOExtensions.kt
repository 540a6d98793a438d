package com.belrevia.bto.lib.protocol.extensions

import com.belrevia.bto.lib.protocol.message.BluetoothMessage

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Wire order is start flag, id, type, timestamp, json size, payload size, json, payload, end flag,
 * all big-endian; it must match toByteArray.
 */
fun DataInputStream.readMessage(): BluetoothMessage {
    val startFlag = readByte()
    val messageId = readInt()
    val messageType = readByte()
    val timestamp = readLong()
    val jsonSize = readShort()
    val payloadSize = readInt()
    // jsonSize is a signed short on the wire; all 16 bits are read unsigned as the json length, e.g.
    // 300 (0x012C) reads 300 bytes.
    val jsonData = readByteArray(jsonSize.toPositiveInt())
    // A negative payload size is rejected with an IOException instead of allocating.
    val payloadData = readByteArray(payloadSize)
    val endFlag = readByte()
    return BluetoothMessage(
        startFlag,
        messageId,
        messageType,
        timestamp,
        jsonSize,
        jsonData,
        payloadSize,
        payloadData,
        endFlag
    )
}

private fun DataInputStream.readByteArray(size: Int): ByteArray {
    // A size of zero skips the loop and returns an empty array.
    if (size < 0) throw IOException("Invalid data size: $size")
    // Read in chunks so memory grows only with the bytes that actually arrive.
    val chunk = ByteArray(minOf(size, READ_CHUNK_SIZE))
    val buffer = ByteArrayOutputStream(chunk.size)
    var remaining = size
    while (remaining > 0) {
        // read may return fewer bytes than asked, so the loop continues until the declared size is
        // consumed.
        val count = read(chunk, 0, minOf(remaining, chunk.size))
        // A stream ending before the declared size is reached throws instead of returning a short
        // array.
        if (count < 0) throw EOFException(EOF_MESSAGE)
        buffer.write(chunk, 0, count)
        remaining -= count
    }
    return buffer.toByteArray()
}

fun DataOutputStream.writeMessage(message: BluetoothMessage) {
    write(message.toByteArray())
}

fun BluetoothMessage.toByteArray(): ByteArray {
    // 21 bytes of flags and header fields around the json and payload data.
    val bb = ByteBuffer.allocate(this.jsonSize + 21 + this.payloadSize)
    bb.put(this.startFlag)
    bb.putInt(this.messageId)
    bb.put(this.messageType)
    bb.putLong(this.timestamp)
    bb.putShort(this.jsonSize)
    bb.putInt(this.payloadSize)
    bb.put(this.jsonData)
    bb.put(this.payloadData)
    bb.put(this.endFlag)
    // ByteBuffer defaults to big-endian, matching the DataInputStream reads.
    return bb.array()
}

private const val EOF_MESSAGE = "This input stream has reached the end."

private const val READ_CHUNK_SIZE = 8192
