// Stand-in for the BLESSED library's BluetoothPeripheralCallback, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.BluetoothGattCharacteristic

/**
 * GATT events of a connected [BluetoothPeripheral], delivered on the central manager's handler.
 * Every callback does nothing unless overridden. onBondingFailed and onBondLost are never called by
 * this stand-in: it does not watch bond state changes.
 */
open class BluetoothPeripheralCallback {

    open fun onServicesDiscovered(peripheral: BluetoothPeripheral) {}

    open fun onNotificationStateUpdate(
        peripheral: BluetoothPeripheral,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {}

    open fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {}

    open fun onBondingFailed(peripheral: BluetoothPeripheral) {}

    open fun onBondLost(peripheral: BluetoothPeripheral) {}

    open fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {}
}
