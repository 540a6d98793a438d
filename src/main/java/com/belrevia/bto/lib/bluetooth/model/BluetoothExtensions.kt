/*
 * Converts a platform device to the model, substituting "Unknown" for a null name or address.
 */
package com.belrevia.bto.lib.bluetooth.model

fun android.bluetooth.BluetoothDevice.toBluetoothDevice() = BluetoothDevice(
    name = name ?: "Unknown",
    address = address ?: "Unknown",
    isBonded = bondState == android.bluetooth.BluetoothDevice.BOND_BONDED
)
