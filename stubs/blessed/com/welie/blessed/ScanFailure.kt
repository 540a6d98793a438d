// Stand-in for the BLESSED library's ScanFailure, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.le.ScanCallback

/**
 * ScanCallback's error codes. UNKNOWN covers any other code, and a scan that could not start
 * because there is no LE scanner (Bluetooth off).
 */
enum class ScanFailure(val value: Int) {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    OUT_OF_HARDWARE_RESOURCES(5),
    SCANNING_TOO_FREQUENTLY(6),
    UNKNOWN(-1);

    companion object {
        fun fromValue(value: Int): ScanFailure = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
