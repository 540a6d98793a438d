/*
 * Checks decoded message data and throws InvalidMessageDataException on the first problem found.
 * It picks checks by the data's runtime type, so any other MessageData kind passes with no checks.
 */
package com.belrevia.bto.lib.protocol.validation.data

import com.belrevia.bto.lib.protocol.message.data.ConfigureData
import com.belrevia.bto.lib.protocol.message.data.MessageData
import com.belrevia.bto.lib.protocol.message.data.SensorData
import com.belrevia.bto.lib.protocol.sensors.Sensor

object MessageDataValidatorImpl : MessageDataValidator {

    override fun validate(messageData: MessageData) {
        when (messageData) {
            is ConfigureData -> validateConfigureData(messageData)
            is SensorData -> validateSensorData(messageData)
        }
    }

    private fun validateConfigureData(configureData: ConfigureData) {
        configureData.sois.forEach { soi ->
            // Make sure the sensor soi exists
            if (!Sensor.values().map { it.name }.contains(soi.name)) {
                throw InvalidMessageDataException("Invalid sensor name: ${soi.name}")
            }
        }

    }

    private fun validateSensorData(sensorData: SensorData) {
        sensorData.sensors.forEach { sensor ->
            // Make sure the reading exists
            sensor.reading::class.members.firstOrNull {
                it.name.contains("get${sensor.name}", ignoreCase = true)
            }?.call(sensor.reading)

                    ?: throw InvalidMessageDataException(
                            "Invalid sensor data: missing ${sensor.name} sensor reading"
                    )
        }
    }

}
