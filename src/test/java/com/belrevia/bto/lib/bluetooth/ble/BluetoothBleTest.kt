package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.belrevia.bto.glasses.Glasses
import com.belrevia.bto.lib.bluetooth.async.Bluetooth
import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.ConnectionState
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
    private val ble by lazy { BluetoothBle(RuntimeEnvironment.getApplication()) }

    @Before
    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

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

        val long = BluetoothMessage.createGenericMessage(BluetoothMessageType.TEST.code,
            "{\"text\":\"${"x".repeat(1200)}\"}".toByteArray(), ByteArray(700) { it.toByte() })
        val status = BluetoothMessage.createStatusMessage(StatusData(5))
        ble.sendBluetoothMessage(long)
        ble.sendBluetoothMessage(status)
        waitFor { received.size == 2 }
        assertEquals(listOf(BluetoothMessageType.TEST.code, BluetoothMessageType.STATUS.code), glasses.uartRequests)
        assertEquals(listOf(long.messageId, status.messageId),
            received.map { (MessageDataConverter.fromBluetoothMessage(it) as AckData).msgId })

        ble.disconnect()
        waitFor { states.size == 2 }
        assertEquals(ConnectionState.Disconnected, ble.connectionState)
    }

    @Test
    fun listeningConnectsToTheFirstGlassesByName() {
        Glasses("headset", "00:11:22:33:44:22").register()
        val glasses = Glasses("Tooz-7", "00:11:22:33:44:23").register()
        ble.listen(listener)
        waitFor { states.isNotEmpty() }
        assertEquals(ConnectionState.Connected(BluetoothDevice("Tooz-7", glasses.address, true)), ble.connectionState)
    }
}
