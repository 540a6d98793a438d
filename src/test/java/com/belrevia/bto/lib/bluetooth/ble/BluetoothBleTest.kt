/*
 * Robolectric tests of BluetoothBle and BluetoothGattCallbackImpl, talking to glasses set up by
 * Glasses(...).register(). BluetoothBle's listener adds to states and received, and waitFor
 * advances the main looper until the expected count shows up. The first test sends two messages
 * back to back and checks that the glasses record their types whole and in order, that each answer
 * is an ACK for the right id, and that a partly received message does not spoil a later
 * connection. The other tests cover the callback's handling of repeated notifications and the
 * choice of device made by listen.
 */
package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import com.belrevia.bto.glasses.Glasses
import com.belrevia.bto.lib.bluetooth.async.Bluetooth
import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.ConnectionState
import com.belrevia.bto.lib.protocol.extensions.toByteArray
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.MessageDataConverter
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.lib.protocol.message.data.StatusData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothBleTest {
    private val states = mutableListOf<ConnectionState>()
    private val received = mutableListOf<BluetoothMessage>()
    private val listener = object : Bluetooth.Listener {
        override fun onConnectionStateChanged(state: ConnectionState) { states += state }
        override fun onBluetoothMessageReceived(message: BluetoothMessage) { received += message }
    }
    /**
     * Built on first use, which falls inside a test and so after bluetoothOn has enabled the
     * adapter.
     */
    private val ble by lazy { BluetoothBle(RuntimeEnvironment.getApplication()) }

    @Before
    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    /**
     * Advances the main looper in 100 ms steps until the condition holds, failing after 20 s of
     * wall-clock time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun sendsMessagesCutToTheMtuOneAtATimeAndHandsOnTheAnswers() {
        val glasses = Glasses("headset", "00:11:22:33:44:21").register()
        ble.connect(glasses.address, listener)
        waitFor { states.isNotEmpty() }
        assertEquals(listOf(ConnectionState.Connected(BluetoothDevice("headset", glasses.address, true))), states)

        // A JSON part of over 1200 bytes plus a 700-byte payload, too large for one packet, so the
        // link must cut it up.
        val long = BluetoothMessage.createGenericMessage(BluetoothMessageType.TEST.code,
            "{\"text\":\"${"x".repeat(1200)}\"}".toByteArray(), ByteArray(700) { it.toByte() })
        val status = BluetoothMessage.createStatusMessage(StatusData(5))
        ble.sendBluetoothMessage(long)
        // Sent without waiting, so the second must queue behind the first.
        ble.sendBluetoothMessage(status)
        waitFor { received.size == 2 }
        assertEquals(listOf(BluetoothMessageType.TEST.code, BluetoothMessageType.STATUS.code), glasses.uartRequests)
        // Each answer is an ACK whose msgId is the id of the message it answers, in sending order.
        assertEquals(listOf(long.messageId, status.messageId),
            received.map { (MessageDataConverter.fromBluetoothMessage(it) as AckData).msgId })

        // The link drops while a message is only partly received
        val gatt = shadowOf(glasses.device).bluetoothGatts.last()
        val rx = gatt.getService(ToozBleProfile.UART_SERVICE_UUID).getCharacteristic(ToozBleProfile.RX_CHARACTERISTIC_UUID)
        // Feeds the first 15 bytes of a message straight into the GATT callback, leaving an
        // unfinished message behind.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, status.toByteArray().copyOf(15))
        ble.disconnect()
        waitFor { states.size == 2 }
        assertEquals(ConnectionState.Disconnected, ble.connectionState)

        // After reconnecting, a full exchange must still work, so the leftover 15 bytes must not
        // be read as the start of the new answer.
        ble.connect(glasses.address, listener)
        waitFor { states.size == 3 }
        ble.sendBluetoothMessage(status)
        waitFor { received.size == 3 }
        assertEquals(status.messageId, (MessageDataConverter.fromBluetoothMessage(received[2]) as AckData).msgId)
    }

    @Test
    fun gattCallbackHandsOnEachNotificationsOwnValue() {
        val packets = mutableListOf<String>()
        // Only the last lambda matters here: it collects the bytes of each notification.
        val callback = BluetoothGattCallbackImpl(Handler(Looper.getMainLooper()), { _, _ -> }, {}, {}, { packets += String(it) })
        val gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:24")
            .connectGatt(RuntimeEnvironment.getApplication(), false, callback)
        val rx = BluetoothGattCharacteristic(ToozBleProfile.RX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        for (packet in listOf("first", "second")) {
            @Suppress("DEPRECATION")
            rx.value = packet.toByteArray()
            @Suppress("DEPRECATION")
            callback.onCharacteristicChanged(gatt, rx)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first", "second"), packets)
    }

    @Test
    fun listeningConnectsToTheFirstGlassesByName() {
        // Registered first but with a non-matching name, so listen must pass it over for "Tooz-7".
        Glasses("headset", "00:11:22:33:44:22").register()
        val glasses = Glasses("Tooz-7", "00:11:22:33:44:23").register()
        ble.listen(listener)
        waitFor { states.isNotEmpty() }
        assertEquals(ConnectionState.Connected(BluetoothDevice("Tooz-7", glasses.address, true)), ble.connectionState)
    }
}
