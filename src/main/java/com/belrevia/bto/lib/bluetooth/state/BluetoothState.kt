/*
 * Gets or sets whether Bluetooth is enabled, and notifies each added listener of changes.
 */
package com.belrevia.bto.lib.bluetooth.state

interface BluetoothState {

    var isEnabled: Boolean

    fun addListener(listener: OnStateChangedListener)

    fun removeListener(listener: OnStateChangedListener)

    interface OnStateChangedListener {
        fun onStateChanged(isEnabled: Boolean)
    }
}
