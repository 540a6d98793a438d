package com.belrevia.bto.lib.protocol.validation

import com.belrevia.bto.lib.protocol.ProtocolException
import com.belrevia.bto.lib.protocol.extensions.toHexString

/**
 * Protocol error with code 2, for a message of another type than the one expected.
 */
class InvalidMessageTypeException(expected: Byte, actual: Byte) :
    ProtocolException(CODE, getMessage(expected, actual)) {

    companion object {
        /**
         * Fixed at 2, so that this failure stays apart from other ProtocolException codes.
         */
        const val CODE = 2

        fun getMessage(expected: Byte, actual: Byte): String =
            "Invalid message type: expected ${expected.toHexString()}, got ${actual.toHexString()}"
    }
}
