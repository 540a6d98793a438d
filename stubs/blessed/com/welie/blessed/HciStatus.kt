// Stand-in for the BLESSED library's HciStatus, written from the project's calls (BluetoothBle).
package com.welie.blessed

/**
 * The status that onConnectionStateChange reports with a connection change (HCI error codes, plus
 * Android's GATT_ERROR 133). Codes not listed here become UNKNOWN.
 */
enum class HciStatus(val value: Int) {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    ERROR(0x85),
    UNKNOWN(-1);

    companion object {
        /**
         * BLESSED's HciStatus lists many more codes.
         */
        fun fromValue(value: Int): HciStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
