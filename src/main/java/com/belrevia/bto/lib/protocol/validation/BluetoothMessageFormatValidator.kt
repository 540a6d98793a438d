/*
 * Checks a decoded message frame against its structural rules in a fixed sequence and stops at the
 * first violation by throwing InvalidMessageFormatException, whose text names the offending field
 * and value.
 */
package com.belrevia.bto.lib.protocol.validation

import com.belrevia.bto.lib.protocol.extensions.toPositiveInt
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType

/**
 * Validator responsible for validating the format of the received Bluetooth message.
 * It does not assess the validity of the content itself.
 */
internal object BluetoothMessageFormatValidator {

    /**
     * The order decides which error is reported when several fields are wrong: the frame flags
     * first, then the type code, then the two declared lengths.
     */
    fun validate(message: BluetoothMessage) {
        validateStartFlag(message)
        validateEndFlag(message)
        validateMessageType(message)
        validateJsonSize(message)
        validatePayloadSize(message)
    }

    private fun validateStartFlag(message: BluetoothMessage) {
        if (message.startFlag != BluetoothMessage.START_FLAG) {
            throw InvalidMessageFormatException("Invalid start flag: ${message.startFlag}")
        }
    }

    private fun validateEndFlag(message: BluetoothMessage) {
        if (message.endFlag != BluetoothMessage.END_FLAG) {
            throw InvalidMessageFormatException("Invalid end flag: ${message.endFlag}")
        }
    }

    /**
     * This only requires fromCode to yield a valid type; unlike MessageDataConverter, it does not
     * check that a data class is mapped for that type.
     */
    private fun validateMessageType(message: BluetoothMessage) {
        if (!BluetoothMessageType.fromCode(message.messageType).isValid()) {
            throw InvalidMessageFormatException("Invalid message type: ${message.messageType}")
        }
    }

    /**
     * The declared JSON length is converted with toPositiveInt before it is compared to the actual
     * byte count, whereas payloadSize below is compared directly.
     */
    private fun validateJsonSize(message: BluetoothMessage) {
        if (message.jsonSize.toPositiveInt() != message.jsonData.size) {
            throw InvalidMessageFormatException(
                "Invalid json size: ${message.jsonSize}, array size: ${message.jsonData.size}"
            )
        }
    }

    private fun validatePayloadSize(message: BluetoothMessage) {
        if (message.payloadSize != message.payloadData.size) {
            throw InvalidMessageFormatException(
                "Invalid payload size: ${message.payloadSize}, array size: ${message.payloadData.size}"
            )
        }
    }
}
