package com.belrevia.bto.lib.protocol.message.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The data of a message: its properties are the JSON part, while payload is the binary part and
 * is never written to JSON. The annotation also lets Jackson write the data classes that have no
 * properties as an empty object.
 */
@JsonIgnoreProperties("payload")
abstract class MessageData(val payload: ByteArray = ByteArray(0))

/**
 * msgId is the id of the message being answered, not this message's own id.
 */
class AckData(var msgId: Int = 0) : MessageData()

class NakData(var msgId: Int = 0) : MessageData() {
    /**
     * Set after construction, and 0 until then.
     */
    var errCode: Int = 0
}

class ConnectData : MessageData()

class ConnectedData : MessageData()

class DisconnectData : MessageData()

class DisconnectedData : MessageData()

class ConfigReqData : MessageData()

class ConfigurationData : MessageData()

class ConfigureData(var sois: List<Soi> = emptyList()) : MessageData() {
    /** A sensor of interest, named by a [com.belrevia.bto.lib.protocol.sensors.Sensor] name. */
    class Soi(var name: String = "")
}

/**
 * Only FrameData and AudioData take a payload. Every other data class sends an empty one.
 */
class FrameData(payload: ByteArray = ByteArray(0)) : MessageData(payload)

class FrameDrawnData : MessageData()

class ButtonData : MessageData()

/**
 * Each name is a Sensor name as text, such as "LIGHT".
 */
class SensorData(var sensors: List<SensorValue> = emptyList()) : MessageData() {
    class SensorValue(var name: String = "", var reading: SensorReading = SensorReading())
}

/**
 * One reading per sensor; get<SensorName>() gives it, or null when the sensor sent none.
 */
class SensorReading(
    private val accelerometer: Vector? = null,
    private val gyroscope: Vector? = null,
    private val magnetometer: Vector? = null,
    private val light: Float? = null
) {
    /**
     * Each getter gives null when the JSON had no value for that sensor.
     */
    fun getAccelerometer() = accelerometer
    fun getGyroscope() = gyroscope
    fun getMagnetometer() = magnetometer
    fun getLight() = light

    class Vector(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
}

class StatusReqData : MessageData()

/**
 * The default of 0 lets a no-argument instance exist for JSON reading.
 */
class StatusData(var battery: Int = 0) : MessageData()

class AlertData : MessageData()

class AudioData(payload: ByteArray = ByteArray(0)) : MessageData(payload)

class AudioStartData : MessageData()

class AudioStopData : MessageData()

class HomeScreenData : MessageData()

class ErrorData : MessageData()

class TestData : MessageData()

class TestResultsData : MessageData()
