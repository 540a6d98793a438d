// Stand-in for the BLESSED library's BluetoothCentralManager, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import timber.log.Timber

/**
 * Scans for BLE peripherals and connects to them through Android's BLE API. Every callback is
 * posted to [handler]. The BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions are the caller's
 * business.
 */
@SuppressLint("MissingPermission")
class BluetoothCentralManager(
    context: Context,
    private val callback: BluetoothCentralManagerCallback,
    private val handler: Handler
) {
    private val context: Context = context.applicationContext ?: context
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // One peripheral per address, touched on the handler's thread only.
    private val peripherals = mutableMapOf<String, BluetoothPeripheral>()

    @Volatile
    private var scanCallback: ScanCallback? = null

    /**
     * Starts an unfiltered LE scan; each result is reported through onDiscoveredPeripheral until
     * [stopScan]. A scan already running is left as it is.
     */
    fun scanForPeripherals() {
        if (scanCallback != null) {
            Timber.w("Scan already running")
            return
        }
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            Timber.e("No LE scanner: Bluetooth is off or missing")
            handler.post { callback.onScanFailed(ScanFailure.UNKNOWN) }
            return
        }
        val newCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post { reportScanResult(this, result) }
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                handler.post { results.forEach { reportScanResult(this, it) } }
            }

            override fun onScanFailed(errorCode: Int) {
                Timber.e("Scan failed, errorCode: $errorCode")
                handler.post {
                    if (scanCallback === this) {
                        scanCallback = null
                        callback.onScanFailed(ScanFailure.fromValue(errorCode))
                    }
                }
            }
        }
        scanCallback = newCallback
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        Timber.d("Scan started")
        scanner.startScan(null, settings, newCallback)
    }

    fun stopScan() {
        val oldCallback = scanCallback ?: return
        scanCallback = null
        // The scanner refuses calls while Bluetooth is off; the scan has ended then anyway.
        adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(oldCallback)
        Timber.d("Scan stopped")
    }

    fun connectPeripheral(peripheral: BluetoothPeripheral, peripheralCallback: BluetoothPeripheralCallback) {
        peripheral.connect(callback, peripheralCallback)
    }

    fun cancelConnection(peripheral: BluetoothPeripheral) {
        peripheral.cancelConnection()
    }

    // Runs on the handler's thread. Results that arrive after stopScan are dropped.
    private fun reportScanResult(source: ScanCallback, result: ScanResult) {
        if (scanCallback !== source) return
        callback.onDiscoveredPeripheral(getPeripheral(result.device), result)
    }

    private fun getPeripheral(device: BluetoothDevice): BluetoothPeripheral =
        peripherals.getOrPut(device.address) { BluetoothPeripheral(context, device, handler) }
}
