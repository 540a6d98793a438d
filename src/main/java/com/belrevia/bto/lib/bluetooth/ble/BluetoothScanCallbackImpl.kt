/*
 * Forwards the device of each non-null scan result to onDeviceFound, skipping null results, and
 * only logs scan failures, so a failed scan reports nothing to the caller.
 */
package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import timber.log.Timber

internal class BluetoothScanCallbackImpl(
    private val onDeviceFound: (BluetoothDevice) -> Unit
) : ScanCallback() {

    override fun onScanResult(
        callbackType: Int,
        result: ScanResult?
    ) {
        Timber.d("Scan result, callbackType: $callbackType, result: $result")
        if (result != null) {
            onDeviceFound.invoke(result.device)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Timber.e("Scan failed, errorCode: $errorCode")
    }
}
