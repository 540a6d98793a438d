/*
 * Protocol error for malformed messages or JSON data, always raised with code 1.
 */
package com.belrevia.bto.lib.protocol.validation

import com.belrevia.bto.lib.protocol.ProtocolException

class InvalidMessageFormatException(message: String) : ProtocolException(CODE, message) {

    companion object {
        const val CODE = 1
    }
}
