package com.belrevia.bto.lib.bluetooth.state

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import timber.log.Timber

/**
 * Tracks the adapter's on/off state and forwards ACTION_STATE_CHANGED broadcasts to listeners; it
 * is registered with the context only while listeners are attached.
 */
class BluetoothStateReceiver(
    private val appContext: Context,
    private val bluetoothAdapter: BluetoothAdapter
) : BroadcastReceiver(), BluetoothState {

    private val listeners = mutableSetOf<BluetoothState.OnStateChangedListener>()

    override var isEnabled: Boolean
        get() {
            return bluetoothAdapter.isEnabled
        }
        set(value) {
            if (value) {
                bluetoothAdapter.enable()
            } else {
                bluetoothAdapter.disable()
            }
        }

    override fun addListener(listener: BluetoothState.OnStateChangedListener) {
        // Registers only for the first listener, so each broadcast arrives once; the unregister in
        // removeListener undoes it.
        if (listeners.isEmpty()) {
            registerBroadcastReceiver()
        }
        listeners.add(listener)
    }

    override fun removeListener(listener: BluetoothState.OnStateChangedListener) {
        listeners.remove(listener)
        // Unregisters only once the last listener is gone, so removing one of several keeps
        // broadcasts flowing.
        if (listeners.isEmpty()) {
            unregisterBroadcastReceiver()
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        appContext.registerReceiver(this, filter)
    }

    private fun unregisterBroadcastReceiver() {
        try {
            appContext.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            Timber.w(e.localizedMessage)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Notify all listeners of the state change.
        if (intent != null && intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // Only STATE_ON counts as enabled; TURNING_ON, TURNING_OFF, OFF and a missing extra
            // (ERROR) are all reported as false.
            if (state == BluetoothAdapter.STATE_ON) {
                notifyStateChanged(true)
            } else {
                notifyStateChanged(false)
            }
        }
    }

    private fun notifyStateChanged(isEnabled: Boolean) {
        Timber.d("Bluetooth state changed, isEnabled: $isEnabled")
        // Listeners are called in turn on the thread that delivers the broadcast; a copy is
        // walked, so a listener may add or remove listeners from inside the callback.
        for (listener in listeners.toList()) {
            listener.onStateChanged(isEnabled)
        }
    }
}
