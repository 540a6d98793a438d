/*
 * Holds the fixed identifiers the GATT callback checks for: one service UUID, RX and TX
 * characteristic UUIDs, the RX descriptor UUID and the MTU it requests. The scan filter and
 * settings set no options, so they carry only builder defaults.
 */
package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

import java.util.UUID

internal object ToozBleProfile {
    const val IDENTIFIER = "tooz"

    val UART_SERVICE_UUID: UUID = UUID.fromString("88a22017-1293-ae86-864a-c8b92cc928cd")
    val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("4bc6adba-ec63-f993-e441-6001465a30c7")
    val RX_CHARACTERISTIC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("cadf98bc-1544-94b4-6846-da4ebabd7217")

    /**
     * Passed to requestMtu once the RX descriptor write succeeds.
     */
    const val BLE_PACKET_SIZE: Int = 512

    val BLE_SCAN_FILTER: ScanFilter = ScanFilter.Builder()
        .build()

    val BLE_SCAN_SETTINGS: ScanSettings = ScanSettings.Builder()
        .build()
}
