/*
 * Holds a device's name, address and bond flag; equality compares all three.
 */
package com.belrevia.bto.lib.bluetooth.model

data class BluetoothDevice(val name: String, val address: String, val isBonded: Boolean)
