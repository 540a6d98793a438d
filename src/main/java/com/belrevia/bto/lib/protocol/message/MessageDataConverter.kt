/*
 * Converts between message data objects and their JSON form using Jackson. Incoming Bluetooth
 * messages are routed by their type code to a concrete data class and deserialized, and outgoing
 * data objects are serialized to a string or to bytes. Reading and writing use separate
 * ObjectMapper instances, so the lenient reading setting does not affect serialization. Jackson
 * parse and mapping failures on input are rethrown as InvalidMessageFormatException, while
 * serialization errors propagate as JsonProcessingException.
 */
package com.belrevia.bto.lib.protocol.message

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.lib.protocol.message.data.AlertData
import com.belrevia.bto.lib.protocol.message.data.AudioData
import com.belrevia.bto.lib.protocol.message.data.AudioStartData
import com.belrevia.bto.lib.protocol.message.data.AudioStopData
import com.belrevia.bto.lib.protocol.message.data.ButtonData
import com.belrevia.bto.lib.protocol.message.data.ConfigReqData
import com.belrevia.bto.lib.protocol.message.data.ConfigurationData
import com.belrevia.bto.lib.protocol.message.data.ConfigureData
import com.belrevia.bto.lib.protocol.message.data.ConnectData
import com.belrevia.bto.lib.protocol.message.data.ConnectedData
import com.belrevia.bto.lib.protocol.message.data.DisconnectData
import com.belrevia.bto.lib.protocol.message.data.DisconnectedData
import com.belrevia.bto.lib.protocol.message.data.ErrorData
import com.belrevia.bto.lib.protocol.message.data.FrameData
import com.belrevia.bto.lib.protocol.message.data.FrameDrawnData
import com.belrevia.bto.lib.protocol.message.data.HomeScreenData
import com.belrevia.bto.lib.protocol.message.data.MessageData
import com.belrevia.bto.lib.protocol.message.data.NakData
import com.belrevia.bto.lib.protocol.message.data.SensorData
import com.belrevia.bto.lib.protocol.message.data.StatusData
import com.belrevia.bto.lib.protocol.message.data.StatusReqData
import com.belrevia.bto.lib.protocol.message.data.TestData
import com.belrevia.bto.lib.protocol.message.data.TestResultsData
import com.belrevia.bto.lib.protocol.validation.InvalidMessageFormatException

object MessageDataConverter {

    /**
     * Lookup from message type to the class its JSON data is bound to. fromBluetoothMessage
     * rejects any type without an entry here, so a type added to BluetoothMessageType also needs a
     * line here or its messages fail conversion.
     */
    private val map = hashMapOf(
        BluetoothMessageType.ACK to AckData::class.java,
        BluetoothMessageType.NAK to NakData::class.java,
        BluetoothMessageType.CONNECT to ConnectData::class.java,
        BluetoothMessageType.CONNECTED to ConnectedData::class.java,
        BluetoothMessageType.DISCONNECT to DisconnectData::class.java,
        BluetoothMessageType.DISCONNECTED to DisconnectedData::class.java,
        BluetoothMessageType.CONFIG_REQ to ConfigReqData::class.java,
        BluetoothMessageType.CONFIGURATION to ConfigurationData::class.java,
        BluetoothMessageType.CONFIGURE to ConfigureData::class.java,
        BluetoothMessageType.FRAME to FrameData::class.java,
        BluetoothMessageType.FRAME_DRAWN to FrameDrawnData::class.java,
        BluetoothMessageType.BUTTON to ButtonData::class.java,
        BluetoothMessageType.SENSOR to SensorData::class.java,
        BluetoothMessageType.STATUS_REQ to StatusReqData::class.java,
        BluetoothMessageType.STATUS to StatusData::class.java,
        BluetoothMessageType.ALERT to AlertData::class.java,
        BluetoothMessageType.AUDIO to AudioData::class.java,
        BluetoothMessageType.AUDIO_START to AudioStartData::class.java,
        BluetoothMessageType.AUDIO_STOP to AudioStopData::class.java,
        BluetoothMessageType.HOME_SCREEN to HomeScreenData::class.java,
        BluetoothMessageType.ERROR to ErrorData::class.java,
        BluetoothMessageType.TEST to TestData::class.java,
        BluetoothMessageType.TEST_RESULTS to TestResultsData::class.java
    )

    private val writeMapper: ObjectMapper = ObjectMapper()

    /**
     * Unknown fields in incoming JSON are skipped rather than failing the mapping, so a peer that
     * sends extra properties still produces a valid object.
     */
    private val readMapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Binds the JSON text to classOfT and reports two kinds of failure as distinct
     * InvalidMessageFormatException messages: malformed text (JsonParseException), and well-formed
     * JSON whose shape does not fit the class (JsonMappingException). Each message carries
     * Jackson's detail text when there is one.
     */
    @Throws(InvalidMessageFormatException::class)
    fun <T> fromJson(json: String, classOfT: Class<T>): T {
        try {
            return readMapper.readValue(json, classOfT)
        } catch (e: JsonParseException) {
            val message = if (e.message != null) {
                "Invalid JSON string. The JSON data part of the message cannot be parsed. Details: ${e.message}"
            } else {
                "Invalid JSON string. The JSON data part of the message cannot be parsed."
            }
            throw InvalidMessageFormatException(message)
        } catch (e: JsonMappingException) {
            val message = if (e.message != null) {
                "Invalid JSON data. The JSON data part of the message does not match the expected structure. " +
                        "Details: ${e.message}"
            } else {
                "Invalid JSON data. The JSON data part of the message does not match the expected structure."
            }
            throw InvalidMessageFormatException(message)
        }
    }

    /**
     * Decodes the bytes with the charset the message format defines for its JSON part, then
     * delegates to the String overload, so the same error mapping applies.
     */
    @Throws(InvalidMessageFormatException::class)
    fun <T> fromJson(json: ByteArray, classOfT: Class<T>): T =
        fromJson(json.toString(BluetoothMessage.jsonDataCharset), classOfT)

    /**
     * Resolves the message's numeric type code to a BluetoothMessageType, picks the matching data
     * class from map and deserializes the JSON bytes into it.
     */
    @Throws(InvalidMessageFormatException::class)
    fun fromBluetoothMessage(message: BluetoothMessage): MessageData {
        val type = BluetoothMessageType.fromCode(message.messageType)

        // A type without a table entry becomes an InvalidMessageFormatException that names the raw
        // code, which also makes the non-null assertion below hold.
        if (!map.containsKey(type) || map[type] == null) {
            throw InvalidMessageFormatException("The type of the Bluetooth message is unknown to this client " +
                    "(type: ${message.messageType}).")
        }

        return fromJson(message.jsonData, map[type]!!)
    }

    /**
     * Serializes with the default-configured writeMapper, and failures surface as
     * JsonProcessingException rather than as a protocol exception.
     */
    @Throws(JsonProcessingException::class)
    fun toJsonString(messageData: MessageData): String = writeMapper.writeValueAsString(messageData)

    /**
     * Encodes with the same charset that fromJson uses for decoding, so both directions of the
     * JSON part agree on one encoding.
     */
    @Throws(JsonProcessingException::class)
    fun toJsonByteArray(messageData: MessageData): ByteArray =
        toJsonString(messageData).toByteArray(BluetoothMessage.jsonDataCharset)
}
