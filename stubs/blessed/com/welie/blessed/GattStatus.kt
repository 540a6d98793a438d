// Stand-in for the BLESSED library's GattStatus, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.BluetoothGatt

/**
 * The status of a GATT operation. Every status other than GATT_SUCCESS becomes FAILURE; the raw
 * value is logged where it arrives.
 */
enum class GattStatus(val value: Int) {
    SUCCESS(BluetoothGatt.GATT_SUCCESS),
    FAILURE(BluetoothGatt.GATT_FAILURE);

    companion object {
        /**
         * BLESSED keeps distinct error codes.
         */
        fun fromValue(value: Int): GattStatus = if (value == BluetoothGatt.GATT_SUCCESS) SUCCESS else FAILURE
    }
}
