/*
 * Runs BluetoothMessageValidatorImpl on messages made by the BluetoothMessage factories and on
 * copies with one header field spoiled. Format faults are expected as Invalid with code 1. Faults
 * in the data, such as unknown sensor names or missing readings, are expected with code 2. A
 * mismatch against an expected type also gives code 2, and it is checked before the format. Each
 * failure is matched by its code and a fragment of its text, not by the whole text.
 */
package com.belrevia.bto.lib.protocol

import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.data.ConfigureData
import com.belrevia.bto.lib.protocol.message.data.SensorData
import com.belrevia.bto.lib.protocol.message.data.SensorReading
import com.belrevia.bto.lib.protocol.message.data.StatusData
import com.belrevia.bto.lib.protocol.validation.BluetoothMessageValidatorImpl
import com.belrevia.bto.lib.protocol.validation.ValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidatorTest {
    private val validator = BluetoothMessageValidatorImpl()
    /**
     * A valid STATUS message that every spoiled copy starts from.
     */
    private val status = BluetoothMessage.createStatusMessage(StatusData(50))

    /**
     * Keeps the id, timestamp, JSON bytes and payload bytes, and replaces only the header fields
     * passed in, so each copy differs from a valid message in exactly one field.
     */
    private fun copy(
        message: BluetoothMessage, startFlag: Byte = message.startFlag, type: Byte = message.messageType,
        jsonSize: Short = message.jsonSize, payloadSize: Int = message.payloadSize, endFlag: Byte = message.endFlag
    ) = BluetoothMessage(startFlag, message.messageId, type, message.timestamp, jsonSize, message.jsonData,
        payloadSize, message.payloadData, endFlag)

    /**
     * The result itself is the assertion message, so a failing check shows what the validator
     * actually returned.
     */
    private fun invalid(message: BluetoothMessage, code: Int, text: String) {
        val result = validator.validate(message)
        assertTrue("$result", result is ValidationResult.Invalid && result.code == code && result.message.contains(text))
    }

    @Test
    fun formatIsCheckedFieldByField() {
        assertEquals(ValidationResult.Valid, validator.validate(status))
        assertEquals(ValidationResult.Valid, validator.validate(BluetoothMessage.createDisconnectMessage()))
        invalid(copy(status, startFlag = 0), 1, "start flag")
        invalid(copy(status, endFlag = 0), 1, "end flag")
        // 0x7F is a type byte the validator is expected to reject.
        invalid(copy(status, type = 0x7F), 1, "message type")
        // A declared JSON size of 1 no longer matches the JSON bytes copied from the STATUS
        // message.
        invalid(copy(status, jsonSize = 1), 1, "json size")
        // A declared payload size of 4 disagrees with the copied payload bytes.
        invalid(copy(status, payloadSize = 4), 1, "payload size")
        // The header comes from the factory here, but a lone "{" cannot be parsed, so the failure
        // is expected to name JSON.
        invalid(BluetoothMessage.createGenericMessage(BluetoothMessageType.STATUS.code, "{".toByteArray(), byteArrayOf()), 1, "JSON")
    }

    @Test
    fun dataMustNameKnownSensorsWithTheirReadings() {
        assertEquals(ValidationResult.Valid, validator.validate(
            BluetoothMessage.createConfigureMessage(ConfigureData(listOf(ConfigureData.Soi("GYROSCOPE"))))))
        // Sensor names are matched exactly: lower-case "gyroscope" is rejected with code 2, and
        // the text names it.
        invalid(BluetoothMessage.createConfigureMessage(ConfigureData(listOf(ConfigureData.Soi("gyroscope")))), 2, "gyroscope")

        // Only the accelerometer vector is set, so this reading fits ACCELEROMETER but lacks what
        // LIGHT needs.
        val reading = SensorReading(accelerometer = SensorReading.Vector(1f, 2f, 3f))
        assertEquals(ValidationResult.Valid, validator.validate(BluetoothMessage.createSensorMessage(
            SensorData(listOf(SensorData.SensorValue("ACCELEROMETER", reading))))))
        // The text is expected to say the LIGHT reading is missing.
        invalid(BluetoothMessage.createSensorMessage(
            SensorData(listOf(SensorData.SensorValue("LIGHT", reading)))), 2, "missing LIGHT")
    }

    @Test
    fun expectedTypeIsCheckedFirst() {
        // The copy has a bad start flag and is a STATUS message while ACK is expected. The type
        // check wins, so the code is 2 rather than the format code 1.
        val result = validator.validate(copy(status, startFlag = 0), BluetoothMessageType.ACK)
        // Both type codes are expected to appear in hex in the text.
        assertTrue("$result", result is ValidationResult.Invalid && result.code == 2 && result.message.contains("0x01") && result.message.contains("0x0F"))
        assertEquals(ValidationResult.Valid, validator.validate(status, BluetoothMessageType.STATUS))
    }
}
