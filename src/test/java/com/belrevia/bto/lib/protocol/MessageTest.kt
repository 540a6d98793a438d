/*
 * Tests of BluetoothMessage and MessageDataConverter: the factories set type, JSON and payload,
 * each data class survives a JSON round trip, bad JSON and unknown type codes become
 * InvalidMessageFormatException, and ACK or NAK messages carry the id they answer.
 */
package com.belrevia.bto.lib.protocol

import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.MessageDataConverter
import com.belrevia.bto.lib.protocol.message.data.*
import com.belrevia.bto.lib.protocol.validation.InvalidMessageFormatException
import com.belrevia.bto.lib.protocol.validation.ValidationResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageTest {

    @Test
    fun factoriesCarryTypeJsonAndPayload() {
        val frame = BluetoothMessage.createFrameMessage(FrameData(byteArrayOf(1, 2, 3)))
        assertEquals(BluetoothMessageType.FRAME.code, frame.messageType)
        // FrameData has no JSON properties, so its JSON is "{}" (2 bytes), while the bytes travel
        // as payload.
        assertEquals("{}", String(frame.jsonData))
        assertEquals(2, frame.jsonSize.toInt())
        assertEquals(3, frame.payloadSize)
        assertArrayEquals(byteArrayOf(1, 2, 3), frame.payloadData)

        val status = BluetoothMessage.createStatusMessage(StatusData(42))
        assertEquals(BluetoothMessageType.STATUS.code, status.messageType)
        // jsonSize must match the JSON actually stored.
        assertEquals(status.jsonData.size, status.jsonSize.toInt())
        assertEquals(42, (MessageDataConverter.fromBluetoothMessage(status) as StatusData).battery)

        val disconnect = BluetoothMessage.createDisconnectMessage()
        assertEquals(BluetoothMessageType.DISCONNECT.code, disconnect.messageType)
        assertEquals(21, disconnect.size)
        // Each factory call takes a new id from the shared generator.
        assertNotEquals(frame.messageId, status.messageId)
        // toString starts with the type name, the id and the type in hex, and ends with the JSON
        // text.
        assertTrue(status.toString().startsWith("BluetoothMessage(STATUS, id: ${status.messageId}, type: 0x0F"))
        assertTrue(status.toString().endsWith("json: {\"battery\":42})"))
    }

    @Test
    fun everyDataTypeConvertsBothWays() {
        // One instance of each of the 23 data classes, one for every valid message type.
        val data = listOf(
            AckData(1), NakData(2), ConnectData(), ConnectedData(), DisconnectData(), DisconnectedData(),
            ConfigReqData(), ConfigurationData(), ConfigureData(listOf(ConfigureData.Soi("LIGHT"))),
            FrameData(), FrameDrawnData(), ButtonData(),
            SensorData(listOf(SensorData.SensorValue("LIGHT", SensorReading(light = 0.5f)))),
            StatusReqData(), StatusData(3), AlertData(), AudioData(), AudioStartData(), AudioStopData(),
            HomeScreenData(), ErrorData(), TestData(), TestResultsData()
        )
        for (item in data) {
            val json = MessageDataConverter.toJsonString(item)
            // Compared as JSON strings because these are plain classes without equals.
            assertEquals(json, MessageDataConverter.toJsonString(MessageDataConverter.fromJson(json, item.javaClass)))
        }
        // Only light is present in the JSON, and it reads back as 0.5.
        val sensor = MessageDataConverter.fromJson("""{"sensors":[{"name":"LIGHT","reading":{"light":0.5}}]}""", SensorData::class.java)
        assertEquals(0.5f, sensor.sensors[0].reading.getLight())
        // The unknown property "new" is ignored rather than rejected.
        assertEquals("LIGHT", MessageDataConverter.fromJson("""{"sois":[{"name":"LIGHT"}],"new":1}""", ConfigureData::class.java).sois[0].name)
    }

    @Test
    fun badJsonAndUnknownTypesAreFormatErrors() {
        // Broken JSON and a wrong value type both turn into the same format error.
        assertThrows(InvalidMessageFormatException::class.java) { MessageDataConverter.fromJson("{battery", StatusData::class.java) }
        assertThrows(InvalidMessageFormatException::class.java) { MessageDataConverter.fromJson("""{"battery":"x"}""", StatusData::class.java) }
        // 0x52 matches no BluetoothMessageType code, so conversion fails with
        // InvalidMessageFormatException.CODE.
        val unknown = BluetoothMessage.createGenericMessage(0x52, "{}".toByteArray(), byteArrayOf())
        assertEquals(InvalidMessageFormatException.CODE, assertThrows(InvalidMessageFormatException::class.java) {
            MessageDataConverter.fromBluetoothMessage(unknown)
        }.code)
    }

    @Test
    fun ackAndNakAnswerTheMessageId() {
        val ack = BluetoothMessage.createAckNakMessage(7, ValidationResult.Valid)
        assertEquals(BluetoothMessageType.ACK.code, ack.messageType)
        assertEquals(7, (MessageDataConverter.fromBluetoothMessage(ack) as AckData).msgId)
        // The ACK carries 7 in its data but takes a new id for itself.
        assertNotEquals(7, ack.messageId)

        // Invalid(2, "bad") becomes a NAK whose data holds the answered id 8 and errCode 2.
        val nak = BluetoothMessage.createAckNakMessage(8, ValidationResult.Invalid(2, "bad"))
        assertEquals(BluetoothMessageType.NAK.code, nak.messageType)
        val nakData = MessageDataConverter.fromBluetoothMessage(nak) as NakData
        assertEquals(8, nakData.msgId)
        assertEquals(2, nakData.errCode)
    }
}
