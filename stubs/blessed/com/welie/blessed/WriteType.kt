// Stand-in for the BLESSED library's WriteType, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.BluetoothGattCharacteristic

/**
 * How a characteristic is written, as BluetoothGattCharacteristic's write type.
 */
enum class WriteType(val value: Int) {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    /**
     * BLESSED also offers SIGNED.
     */
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
}
