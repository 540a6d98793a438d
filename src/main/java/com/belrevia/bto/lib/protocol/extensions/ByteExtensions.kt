package com.belrevia.bto.lib.protocol.extensions

fun Byte.toHexString(): String {
    return "0x%02X".format(this)
}

fun ByteArray.toHexString(): String {
    return this.joinToString(" ", "[", "]") { it.toHexString() }
}

/**
 * Reads the byte as unsigned, e.g. 0xFF gives 255 rather than -1.
 */
fun Byte.toPositiveInt() = toInt() and 0xFF

/**
 * Reads all 16 bits as unsigned, e.g. 0x012C gives 300 and 0xFFFF gives 65535.
 */
fun Short.toPositiveInt() = toInt() and 0xFFFF
