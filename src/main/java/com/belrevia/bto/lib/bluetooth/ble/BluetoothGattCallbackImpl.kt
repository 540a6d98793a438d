/*
 * Drives a GATT connection from link-up to a ready data channel, one step per callback. A
 * connected state starts service discovery, and a discovery that passes the service check enables
 * RX notifications. The descriptor write then requests a 512-byte MTU, and the MTU result reports
 * the device and negotiated MTU through onConnected. Every failed step calls disconnect, whose
 * disconnected state closes the GATT and calls onDisconnected. Write completions and RX
 * notifications are posted to mainThreadHandler, while onConnected and onDisconnected run directly
 * on the callback's thread.
 */
package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler

import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.toBluetoothDevice

import kotlin.concurrent.thread

import timber.log.Timber

internal class BluetoothGattCallbackImpl(
    private val mainThreadHandler: Handler,
    private val onConnected: (BluetoothDevice, Int) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onPacketSent: (Boolean) -> Unit,
    private val onPacketReceived: (ByteArray) -> Unit
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int
    ) {
        Timber.d("On connection state change, gatt: $gatt, status: $status, newState: $newState")
        // Other states are ignored, and status is only logged, so a connection reported with a
        // non-success status still goes on to discovery.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                gatt.discoverServices().run {
                    // discoverServices returns false when discovery cannot start; no discovery
                    // result will then arrive, so the link is dropped instead of waiting.
                    if (!this) {
                        Timber.e("Remote service discovery not started")
                        gatt.disconnect()
                    }
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // This runs on every disconnect, whether started by this class or by the remote
                // side, so the gatt object must not be used after it.
                gatt.close()
                onDisconnected.invoke()
            }
        }
    }

    override fun onServicesDiscovered(
        gatt: BluetoothGatt,
        status: Int
    ) {
        Timber.d("On services discovered, gatt: $gatt, status: $status")
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                // Setup continues only when the service, both characteristics and the RX
                // descriptor are all present; setupRxCharacteristic relies on this for its
                // unguarded lookups.
                if (validateServices(gatt = gatt)) {
                    setupRxCharacteristic(gatt = gatt)
                } else {
                    gatt.disconnect()
                }
            }
            else -> {
                Timber.e("Gatt failure on service discovered, gatt: $gatt, status: $status")
                gatt.disconnect()
            }
        }
    }

    /**
     * Returns true only if the UART service has a TX characteristic and an RX characteristic
     * carrying the RX descriptor; each missing piece is logged and yields false. The returns
     * inside run leave the whole function, so the final log is reached only when the service
     * itself is absent.
     */
    private fun validateServices(gatt: BluetoothGatt): Boolean {
        gatt.getService(ToozBleProfile.UART_SERVICE_UUID)?.run {
            if (this.getCharacteristic(ToozBleProfile.TX_CHARACTERISTIC_UUID) == null) {
                Timber.e("TX characteristic not supported")
                return false
            }
            return this.getCharacteristic(ToozBleProfile.RX_CHARACTERISTIC_UUID)?.run {
                if (getDescriptor(ToozBleProfile.RX_CHARACTERISTIC_DESCRIPTOR_UUID) == null) {
                    Timber.e("RX descriptor not supported")
                } else {
                    // return@run only ends the lambda with true as its value, which the outer
                    // return then passes out.
                    return@run true
                }
                false
            } ?: run {
                Timber.e("RX characteristic not supported")
                false
            }
        }
        Timber.e("UART service not supported")
        return false
    }

    private fun setupRxCharacteristic(gatt: BluetoothGatt) {
        // No null checks here, because validateServices has just confirmed the service and RX
        // characteristic exist.
        val rxCharacteristic = gatt.getService(ToozBleProfile.UART_SERVICE_UUID).getCharacteristic(ToozBleProfile.RX_CHARACTERISTIC_UUID)
        if (gatt.setCharacteristicNotification(rxCharacteristic, true)) {
            // The descriptor write runs after a 500 ms sleep on a separate thread, so this
            // callback returns at once without blocking.
            runWithDelay(delayInMillis = 500L) {
                rxCharacteristic.getDescriptor(ToozBleProfile.RX_CHARACTERISTIC_DESCRIPTOR_UUID).run {
                    // Writing this value asks the remote side to send notifications; the outcome
                    // arrives later in onDescriptorWrite.
                    this.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (!gatt.writeDescriptor(this)) {
                        Timber.e("Cannot initiate ENABLE_NOTIFICATION_VALUE write to RX characteristic descriptor")
                        gatt.disconnect()
                    }
                }
            }
        } else {
            Timber.e("Cannot enable notification for RX characteristic")
            gatt.disconnect()
        }
    }

    // Runs the block on a new thread once the delay has passed.
    private fun runWithDelay(
        delayInMillis: Long,
        block: () -> Unit
    ) {
        // Each call starts its own thread rather than using mainThreadHandler, so the block never
        // runs on the main thread.
        thread(
            block = {
                Thread.sleep(delayInMillis)
                block()
            }
        )
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        Timber.d("On descriptor write, gatt: $gatt, descriptor: $descriptor, status: $status")
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                // Only the RX descriptor write advances setup; a successful write to any other
                // descriptor changes nothing.
                if (descriptor.uuid == ToozBleProfile.RX_CHARACTERISTIC_DESCRIPTOR_UUID) {
                    // The result arrives in onMtuChanged, which finishes setup; the mtu reported
                    // there is what the link negotiated, which may be below 512.
                    if (!gatt.requestMtu(ToozBleProfile.BLE_PACKET_SIZE)) {
                        Timber.e("Request MTU size: ${ToozBleProfile.BLE_PACKET_SIZE} FAILED")
                        gatt.disconnect()
                    }
                }
            }
            else -> {
                Timber.e("Gatt failure on descriptor write, status: $status, gatt: $gatt, descriptor: $descriptor")
                gatt.disconnect()
            }
        }
    }

    override fun onMtuChanged(
        gatt: BluetoothGatt,
        mtu: Int,
        status: Int
    ) {
        Timber.d("On mtu changed, gatt: $gatt, mtu: $mtu, status: $status")
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                // A refused priority request is only logged and does not stop the connection from
                // being reported.
                if (!gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    Timber.e("Request high connection priority FAILED")
                }
                onConnected.invoke(gatt.device.toBluetoothDevice(), mtu)
            }
            else -> {
                Timber.e("Gatt failure on mtu changed, status: $status, gatt: $gatt, mtu: $mtu")
                gatt.disconnect()
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // onPacketSent runs on the handler's thread and gets true only for GATT_SUCCESS, so every
        // other status counts as a failed send.
        mainThreadHandler.post {
            Timber.d("On characteristic write, gatt: $gatt, characteristic: $characteristic, status: $status")
            onPacketSent.invoke(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The value is read before posting, as a later notification replaces it in the shared
        // characteristic before the posted block runs.
        val value = characteristic.value
        mainThreadHandler.post {
            Timber.d("On characteristic changed, gatt: $gatt, characteristic: $characteristic")
            // Notifications from any characteristic other than RX are logged and dropped.
            if (characteristic.uuid == ToozBleProfile.RX_CHARACTERISTIC_UUID) {
                onPacketReceived.invoke(value)
            }
        }
    }
}
