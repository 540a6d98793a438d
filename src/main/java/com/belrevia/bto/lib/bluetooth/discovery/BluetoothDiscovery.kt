/*
 * Declares device discovery for Bluetooth: callers read the paired set at once, while devices
 * found during a scan and the scan's start and finish arrive only through the added listeners,
 * between startDiscovery and stopDiscovery.
 */
package com.belrevia.bto.lib.bluetooth.discovery

import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.BluetoothDiscoveryStatus

interface BluetoothDiscovery {

    /**
     * Gives the devices already paired, without needing a scan to have run.
     */
    fun getPairedDevices(): Set<BluetoothDevice>

    fun addOnDeviceDiscoveredListener(listener: OnDeviceDiscoveredListener)

    fun removeOnDeviceDiscoveredListener(listener: OnDeviceDiscoveredListener)

    fun addOnDiscoveryStatusChangedListener(listener: OnDiscoveryStatusChangedListener)

    fun removeOnDiscoveryStatusChangedListener(listener: OnDiscoveryStatusChangedListener)

    fun startDiscovery()

    fun stopDiscovery()

    interface OnDiscoveryStatusChangedListener {
        fun onDiscoveryStatusChanged(status: BluetoothDiscoveryStatus)
    }

    interface OnDeviceDiscoveredListener {
        fun onDeviceDiscovered(device: BluetoothDevice)
    }
}
