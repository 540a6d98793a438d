package com.belrevia.bto.lib.protocol.sensors

/**
 * Sensor names that a soi or a sensor reading may carry.
 */
enum class Sensor {
    /**
     * Soi and sensor names are plain strings, so nothing here checks them against this enum.
     */
    ACCELEROMETER,
    GYROSCOPE,
    MAGNETOMETER,
    LIGHT
}
