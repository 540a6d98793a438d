package com.belrevia.bto.lib.protocol.message

/**
 * Message types of the protocol and their codes on the wire. The codes stay clear of the app's own
 * request and response codes (0x40-0x60, 0xC0-0xE0) and of its local step codes (-2 to -6).
 */
enum class BluetoothMessageType(val code: Byte, val typeName: String) {
    ACK(0x01, "ACK"),
    NAK(0x02, "NAK"),
    CONNECT(0x03, "CONNECT"),
    CONNECTED(0x04, "CONNECTED"),
    DISCONNECT(0x05, "DISCONNECT"),
    DISCONNECTED(0x06, "DISCONNECTED"),
    CONFIG_REQ(0x07, "CONFIG_REQ"),
    CONFIGURATION(0x08, "CONFIGURATION"),
    CONFIGURE(0x09, "CONFIGURE"),
    FRAME(0x0A, "FRAME"),
    FRAME_DRAWN(0x0B, "FRAME_DRAWN"),
    BUTTON(0x0C, "BUTTON"),
    SENSOR(0x0D, "SENSOR"),
    STATUS_REQ(0x0E, "STATUS_REQ"),
    STATUS(0x0F, "STATUS"),
    ALERT(0x10, "ALERT"),
    AUDIO(0x11, "AUDIO"),
    AUDIO_START(0x12, "AUDIO_START"),
    AUDIO_STOP(0x13, "AUDIO_STOP"),
    HOME_SCREEN(0x14, "HOME_SCREEN"),
    ERROR(0x15, "ERROR"),
    TEST(0x16, "TEST"),
    TEST_RESULTS(0x17, "TEST_RESULTS"),
    /**
     * As a byte, -1 is 0xFF, outside the listed codes 0x01 to 0x17.
     */
    UNKNOWN(-1, "UNKNOWN");

    fun isValid(): Boolean = this != UNKNOWN

    companion object {
        /**
         * A code with no entry, such as 0x52, gives UNKNOWN rather than throwing. This makes
         * isValid the check for unknown types.
         */
        fun fromCode(code: Byte): BluetoothMessageType = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
