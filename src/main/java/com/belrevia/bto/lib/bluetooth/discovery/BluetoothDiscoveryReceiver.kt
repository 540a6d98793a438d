package com.belrevia.bto.lib.bluetooth.discovery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.BluetoothDiscoveryStatus
import com.belrevia.bto.lib.bluetooth.model.toBluetoothDevice
import timber.log.Timber

/**
 * This class represents Bluetooth device discover utility, extended with BroadcastReceiver.
 * Gets contexts, then registers intent filter.
 * Can start and stop Bluetooth discovery and get list of paired devices.
 *
 * @param appContext the application context.
 * @param bluetoothAdapter the Bluetooth adapter.
 */
class BluetoothDiscoveryReceiver(
    private val appContext: Context,
    private val bluetoothAdapter: android.bluetooth.BluetoothAdapter
) : BroadcastReceiver(), BluetoothDiscovery {
    /**
     * Sets, so adding the same listener twice still notifies it once per event.
     */
    private val onDiscoveryStatusChangedListeners =
        mutableSetOf<BluetoothDiscovery.OnDiscoveryStatusChangedListener>()
    private val onDeviceDiscoveredListeners =
        mutableSetOf<BluetoothDiscovery.OnDeviceDiscoveredListener>()

    override fun getPairedDevices(): Set<BluetoothDevice> {
        return bluetoothAdapter.bondedDevices.map { it.toBluetoothDevice() }.toSet()
    }

    override fun addOnDeviceDiscoveredListener(
        listener: BluetoothDiscovery.OnDeviceDiscoveredListener
    ) {
        onDeviceDiscoveredListeners.add(listener)
    }

    override fun removeOnDeviceDiscoveredListener(
        listener: BluetoothDiscovery.OnDeviceDiscoveredListener
    ) {
        onDeviceDiscoveredListeners.remove(listener)
    }

    override fun addOnDiscoveryStatusChangedListener(
        listener: BluetoothDiscovery.OnDiscoveryStatusChangedListener
    ) {
        onDiscoveryStatusChangedListeners.add(listener)
    }

    override fun removeOnDiscoveryStatusChangedListener(
        listener: BluetoothDiscovery.OnDiscoveryStatusChangedListener
    ) {
        onDiscoveryStatusChangedListeners.remove(listener)
    }

    /**
     * Discovery is started before the receiver is registered, so a DISCOVERY_STARTED broadcast
     * sent in between is not seen. Each call that starts discovery registers this receiver again;
     * one that cannot start it (such as with the adapter off) registers nothing, as no finish
     * broadcast would follow to unregister it.
     */
    override fun startDiscovery() {
        Timber.d("Start Bluetooth discovery.")

        if (bluetoothAdapter.startDiscovery()) {
            registerBroadcastReceiver()
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED).apply {
            addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND)
        }

        // Registration lasts only until DISCOVERY_FINISHED arrives. Calling stopDiscovery does not
        // unregister it directly; the finish broadcast after cancelling does.
        appContext.registerReceiver(this, filter)
    }

    override fun stopDiscovery() {
        Timber.d("Stop Bluetooth discovery.")

        // Listeners stay attached; they receive DISCOVERY_FINISHED from the broadcast that
        // follows.
        bluetoothAdapter.cancelDiscovery()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.action?.let { action ->
            when (action) {
                android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onBluetoothDiscoveryStarted()
                android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onBluetoothDiscoveryFinished()
                // The extra is read as a plain Parcelable and cast safely, so a missing or foreign
                // extra is dropped without an error.
                android.bluetooth.BluetoothDevice.ACTION_FOUND -> {
                    (intent.getParcelableExtra<Parcelable>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                            as? android.bluetooth.BluetoothDevice)?.let {
                        onBluetoothDeviceDiscovered(it)
                    }
                }
            }
        }
    }

    private fun onBluetoothDiscoveryStarted() {
        Timber.d("Bluetooth discovery started.")

        // A copy is walked, so a listener may add or remove listeners from its callback.
        onDiscoveryStatusChangedListeners.toList().forEach {
            it.onDiscoveryStatusChanged(BluetoothDiscoveryStatus.DISCOVERY_STARTED)
        }
    }

    private fun onBluetoothDiscoveryFinished() {
        Timber.d("Bluetooth discovery finished.")

        // Unregistering comes before listeners run, so a listener that starts discovery again
        // keeps the registration that this makes.
        unregisterBroadcastReceiver()

        onDiscoveryStatusChangedListeners.toList().forEach {
            it.onDiscoveryStatusChanged(BluetoothDiscoveryStatus.DISCOVERY_FINISHED)
        }
    }

    private fun unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second finish broadcast. That case is only logged.
        try {
            appContext.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            Timber.w(e.localizedMessage)
        }
    }

    private fun onBluetoothDeviceDiscovered(device: android.bluetooth.BluetoothDevice) {
        Timber.d("Bluetooth device discovered, name: ${device.name}, address: ${device.address}")

        onDeviceDiscoveredListeners.toList().forEach { it.onDeviceDiscovered(device.toBluetoothDevice()) }
    }
}
