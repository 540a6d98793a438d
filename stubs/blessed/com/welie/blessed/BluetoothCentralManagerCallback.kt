// Stand-in for the BLESSED library's BluetoothCentralManagerCallback, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.bluetooth.le.ScanResult

/**
 * Scan and connection events of a [BluetoothCentralManager], delivered on its handler. Every
 * callback does nothing unless overridden.
 */
abstract class BluetoothCentralManagerCallback {

    open fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {}

    open fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {}

    open fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {}

    open fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}

    open fun onScanFailed(scanFailure: ScanFailure) {}
}
