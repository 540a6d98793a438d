package com.belrevia.bto.lib.bluetooth.async

import com.belrevia.bto.lib.bluetooth.model.ConnectionState
import com.belrevia.bto.lib.protocol.message.BluetoothMessage

/**
 * A Bluetooth link to the glasses that reports its state and the messages it receives through a
 * [Listener].
 */
interface Bluetooth {

    val connectionState: ConnectionState

    /**
     * The listener hears every state change and every message received on this link.
     */
    fun connect(address: String, listener: Listener)

    fun listen(listener: Listener)

    /**
     * Afterwards connectionState is Disconnected, and connect may be called again.
     */
    fun disconnect()

    fun sendBluetoothMessage(message: BluetoothMessage)

    interface Listener {
        fun onConnectionStateChanged(state: ConnectionState)

        fun onBluetoothMessageReceived(message: BluetoothMessage)
    }
}
