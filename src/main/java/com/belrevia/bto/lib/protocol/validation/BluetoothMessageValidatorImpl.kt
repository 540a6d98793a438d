/*
 * Validates a received message in two stages: first its frame structure, then its decoded data
 * when it carries JSON. Any ProtocolException from either stage becomes a ValidationResult.Invalid
 * with the exception's code instead of escaping the call.
 */
package com.belrevia.bto.lib.protocol.validation

import com.belrevia.bto.lib.protocol.ProtocolException
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.MessageDataConverter
import com.belrevia.bto.lib.protocol.validation.data.MessageDataValidator
import com.belrevia.bto.lib.protocol.validation.data.MessageDataValidatorImpl
import timber.log.Timber

class BluetoothMessageValidatorImpl : BluetoothMessageValidator {

    private val messageDataValidator: MessageDataValidator = MessageDataValidatorImpl

    override fun validate(message: BluetoothMessage): ValidationResult = try {
        BluetoothMessageFormatValidator.validate(message)

        // A zero jsonSize means there is no data part, so conversion and content checks are
        // skipped and the message is accepted on its format alone.
        if (message.jsonSize > 0) {
            val data = MessageDataConverter.fromBluetoothMessage(message)
            messageDataValidator.validate(data)
        }

        ValidationResult.Valid

    } catch (e: ProtocolException) {
        Timber.i("Message invalid, message id: ${message.messageId}, cause: ${e.message}")
        ValidationResult.Invalid(e.code, e.message ?: "Unknown message")
    }

    /**
     * The type check runs before any other validation, so a message of the wrong type gets the
     * type-mismatch code even if its format is also broken.
     */
    override fun validate(message: BluetoothMessage, expectedType: BluetoothMessageType): ValidationResult {
        if (message.messageType != expectedType.code) {
            return ValidationResult.Invalid(
                InvalidMessageTypeException.CODE,
                InvalidMessageTypeException.getMessage(expectedType.code, message.messageType)
            )
        }

        return validate(message)
    }
}
