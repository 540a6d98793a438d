// Stand-in for the BLESSED library's BondState, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.BluetoothDevice

/**
 * Android's bond states (BluetoothDevice.BOND_*).
 */
enum class BondState(val value: Int) {
    NONE(BluetoothDevice.BOND_NONE),
    BONDING(BluetoothDevice.BOND_BONDING),
    BONDED(BluetoothDevice.BOND_BONDED);

    companion object {
        fun fromValue(value: Int): BondState = entries.firstOrNull { it.value == value } ?: NONE
    }
}
