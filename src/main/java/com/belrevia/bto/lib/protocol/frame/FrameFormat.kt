/*
 * Maps frame format strings to enum values; fromValue matches exactly and case-sensitively, and
 * throws IllegalArgumentException for any other string.
 */
package com.belrevia.bto.lib.protocol.frame

enum class FrameFormat(val value: String) {
    AVI("avi"),
    JPEG("jpeg");

    companion object {

        fun fromValue(value: String): FrameFormat {
            return when (value) {
                AVI.value -> AVI
                JPEG.value -> JPEG
                else -> throw IllegalArgumentException("Invalid FrameFormat value: $value")
            }
        }
    }
}
