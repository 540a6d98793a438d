/*
 * A link is either Disconnected or Connected to exactly one remote device.
 */
package com.belrevia.bto.lib.bluetooth.model

sealed class ConnectionState {
    /**
     * A plain object would otherwise print its class name and hash code.
     */
    object Disconnected : ConnectionState() {
        override fun toString(): String {
            return "Disconnected"
        }
    }

    data class Connected(val remoteDevice: BluetoothDevice) : ConnectionState()
}
