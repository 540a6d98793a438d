/*
 * Builds the in-memory form of one framed protocol message and offers a factory per message type.
 * Typed factories turn a MessageData into JSON bytes through MessageDataConverter and copy its
 * payload, while the no-data factories rely on the constructor defaults of empty JSON and payload.
 * Unless the caller passes them, the id comes from MessageIdGenerator.getMessageId() and the
 * timestamp from the current time. The fields hold the values that toByteArray writes and
 * readMessage reads in the extensions, and size gives the same total length that toByteArray
 * allocates.
 */
package com.belrevia.bto.lib.protocol.message

import com.belrevia.bto.lib.protocol.extensions.toHexString
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.lib.protocol.message.data.AlertData
import com.belrevia.bto.lib.protocol.message.data.AudioData
import com.belrevia.bto.lib.protocol.message.data.AudioStartData
import com.belrevia.bto.lib.protocol.message.data.ButtonData
import com.belrevia.bto.lib.protocol.message.data.ConfigurationData
import com.belrevia.bto.lib.protocol.message.data.ConfigureData
import com.belrevia.bto.lib.protocol.message.data.ConnectData
import com.belrevia.bto.lib.protocol.message.data.ConnectedData
import com.belrevia.bto.lib.protocol.message.data.ErrorData
import com.belrevia.bto.lib.protocol.message.data.FrameData
import com.belrevia.bto.lib.protocol.message.data.FrameDrawnData
import com.belrevia.bto.lib.protocol.message.data.MessageData
import com.belrevia.bto.lib.protocol.message.data.NakData
import com.belrevia.bto.lib.protocol.message.data.SensorData
import com.belrevia.bto.lib.protocol.message.data.StatusData
import com.belrevia.bto.lib.protocol.message.data.TestData
import com.belrevia.bto.lib.protocol.message.data.TestResultsData
import com.belrevia.bto.lib.protocol.validation.ValidationResult

import java.nio.charset.Charset

/**
 * On the wire both size fields come before both arrays, and the fixed part is 1+4+1+8+2+4+1 = 21
 * bytes, so 10 bytes of JSON and 100 of payload give a size of 131. When this constructor is
 * called directly, jsonSize and payloadSize must match the array lengths, because size and
 * toByteArray compute the buffer from the fields rather than the arrays.
 */
class BluetoothMessage(
    val startFlag: Byte = START_FLAG,
    val messageId: Int = MessageIdGenerator.getMessageId(),
    val messageType: Byte,
    val timestamp: Long = System.currentTimeMillis(),
    val jsonSize: Short = 0,
    val jsonData: ByteArray = ByteArray(0),
    val payloadSize: Int = 0,
    val payloadData: ByteArray = ByteArray(0),
    val endFlag: Byte = END_FLAG
) {
    /**
     * Holds the frame flags, the JSON charset and the factories; each typed factory differs only
     * in the type code it passes to createBluetoothMessage.
     */
    companion object {
        /**
         * These bytes open and close every frame; the constructor uses them as defaults, and
         * readMessage keeps whatever flag bytes it reads.
         */
        const val START_FLAG: Byte = 0x12
        const val END_FLAG: Byte = 0x13

        const val JSON_DATA_ENCODING = "UTF-8"
        /**
         * Resolved once and used by toString to decode jsonData.
         */
        val jsonDataCharset: Charset = Charset.forName(JSON_DATA_ENCODING)

        // Helper functions to create a message of a certain type.
        fun createAckMessage(data: AckData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.ACK.code, data)
        }

        fun createNakMessage(data: NakData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.NAK.code, data)
        }

        fun createConnectMessage(data: ConnectData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.CONNECT.code, data)
        }

        fun createConnectedMessage(data: ConnectedData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.CONNECTED.code, data)
        }

        /**
         * Like the other factories without data, this leaves jsonSize and payloadSize at 0 and
         * both arrays empty, so size is just the 21 header bytes.
         */
        fun createDisconnectMessage(): BluetoothMessage {
            // No data for disconnect messages.
            return BluetoothMessage(messageType = BluetoothMessageType.DISCONNECT.code)
        }

        fun createDisconnectedMessage(): BluetoothMessage {
            // No data for disconnect messages.
            return BluetoothMessage(messageType = BluetoothMessageType.DISCONNECTED.code)
        }

        fun createConfigReqMessage(): BluetoothMessage {
            return BluetoothMessage(messageType = BluetoothMessageType.CONFIG_REQ.code)
        }

        fun createConfigurationMessage(data: ConfigurationData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.CONFIGURATION.code, data)
        }

        fun createConfigureMessage(data: ConfigureData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.CONFIGURE.code, data)
        }

        fun createFrameMessage(data: FrameData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.FRAME.code, data)
        }

        fun createFrameDrawnMessage(data: FrameDrawnData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.FRAME_DRAWN.code, data)
        }

        fun createButtonMessage(data: ButtonData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.BUTTON.code, data)
        }

        fun createSensorMessage(data: SensorData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.SENSOR.code, data)
        }

        fun createStatusReqMessage(): BluetoothMessage {
            return BluetoothMessage(messageType = BluetoothMessageType.STATUS_REQ.code)
        }

        fun createStatusMessage(data: StatusData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.STATUS.code, data)
        }

        fun createAlertMessage(data: AlertData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.ALERT.code, data)
        }

        fun createAudioMessage(data: AudioData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.AUDIO.code, data)
        }

        fun createAudioStartMessage(data: AudioStartData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.AUDIO_START.code, data)
        }

        fun createAudioStopMessage(): BluetoothMessage {
            // No data for audio stop messages.
            return BluetoothMessage(messageType = BluetoothMessageType.AUDIO_STOP.code)
        }

        fun createHomeScreenMessage(): BluetoothMessage {
            // No data for createHomeScreenMessage messages.
            return BluetoothMessage(messageType = BluetoothMessageType.HOME_SCREEN.code)
        }

        fun createErrorMessage(data: ErrorData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.ERROR.code, data)
        }

        fun createTestMessage(data: TestData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.TEST.code, data)
        }

        fun createTestResultsMessage(data: TestResultsData): BluetoothMessage {
            return createBluetoothMessage(BluetoothMessageType.TEST_RESULTS.code, data)
        }

        /**
         * Every typed factory ends up here. jsonSize is json.size narrowed with toShort, which
         * keeps only the low 16 bits: 300 stays 300, but sizes above 32767 become negative Short
         * values. payloadSize and payloadData are both taken from data.payload, so they always
         * agree.
         */
        private fun createBluetoothMessage(messageType: Byte, data: MessageData): BluetoothMessage {
            val json = MessageDataConverter.toJsonByteArray(data)
            return BluetoothMessage(
                messageType = messageType,
                jsonSize = json.size.toShort(),
                jsonData = json,
                payloadSize = data.payload.size,
                payloadData = data.payload
            )
        }

        /**
         * Unlike the typed factories, the JSON bytes are used as given with no conversion; the
         * sizes still come from the arrays, but matching the type byte to the contents is up to
         * the caller.
         */
        fun createGenericMessage(
            messageType: Byte,
            jsonData: ByteArray,
            payloadData: ByteArray
        ): BluetoothMessage {
            return BluetoothMessage(
                messageType = messageType,
                jsonSize = jsonData.size.toShort(),
                jsonData = jsonData,
                payloadSize = payloadData.size,
                payloadData = payloadData
            )
        }

        /**
         * Builds the reply to a received message. messageId is the id being answered and goes into
         * AckData or NakData, while the reply still gets its own id from the constructor default.
         * Valid gives an ACK, Invalid gives a NAK whose errCode is copied from the result's code.
         * The when has no else branch, so the compiler requires these two cases to cover every
         * ValidationResult.
         */
        fun createAckNakMessage(
            messageId: Int,
            validationResult: ValidationResult
        ): BluetoothMessage {
            return when (validationResult) {
                is ValidationResult.Valid -> {
                    createAckMessage(AckData(messageId))
                }
                is ValidationResult.Invalid -> {
                    val nakData = NakData(messageId)
                    nakData.errCode = validationResult.code
                    createNakMessage(nakData)
                }
            }
        }
    }

    // 21 bytes of flags and header fields around the json and payload data.
    val size: Int
        get() = this.jsonSize + 21 + this.payloadSize

    /**
     * Produces a log string. The JSON is decoded only when jsonSize is above zero, so empty
     * messages, and any whose narrowed size came out negative, print an empty json part. Payload
     * bytes are never printed, only their count.
     */
    override fun toString(): String {
        val typeString = BluetoothMessageType.fromCode(messageType).typeName
        val jsonString = if (jsonSize > 0) String(jsonData, jsonDataCharset) else ""
        return "BluetoothMessage($typeString, id: $messageId, " +
                "type: ${messageType.toHexString()}, timestamp: $timestamp, " +
                "jsonSize: $jsonSize, payloadSize: $payloadSize, json: $jsonString)"
    }
}
