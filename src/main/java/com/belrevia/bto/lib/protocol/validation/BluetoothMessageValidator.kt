/*
 * Checks a message and returns a ValidationResult; the second form also checks the message against
 * an expected type.
 */
package com.belrevia.bto.lib.protocol.validation

import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType

interface BluetoothMessageValidator {

    fun validate(message: BluetoothMessage): ValidationResult

    fun validate(message: BluetoothMessage, expectedType: BluetoothMessageType): ValidationResult
}
