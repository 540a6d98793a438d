/*
 * Signals message data that failed validation, reported under protocol error code 2.
 */
package com.belrevia.bto.lib.protocol.validation.data

import com.belrevia.bto.lib.protocol.ProtocolException

class InvalidMessageDataException(message: String) : ProtocolException(CODE, message) {
    companion object {
        const val CODE = 2
    }
}
