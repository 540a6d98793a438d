// Stand-in for the BLESSED library's BluetoothPeripheral, written from the project's calls (BluetoothBle).
package com.welie.blessed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import java.util.UUID
import timber.log.Timber

/**
 * A remote BLE device, made by [BluetoothCentralManager]. GATT operations go through a queue and
 * run one at a time: the next starts only once the previous one's callback has arrived. The
 * connection state, the gatt and the queue are touched on the handler's thread only; every GATT
 * callback is posted there before it is handled.
 */
@SuppressLint("MissingPermission")
class BluetoothPeripheral internal constructor(
    private val context: Context,
    private val device: BluetoothDevice,
    private val handler: Handler
) {
    private enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

    val name: String?
        get() = device.name

    val address: String
        get() = device.address

    val bondState: BondState
        get() = BondState.fromValue(device.bondState)

    /** The services found by the last service discovery, empty while not connected. */
    val services: List<BluetoothGattService>
        get() = gatt?.services ?: emptyList()

    @Volatile
    private var gatt: BluetoothGatt? = null
    private var state = State.DISCONNECTED
    private var centralCallback: BluetoothCentralManagerCallback? = null
    private var peripheralCallback = BluetoothPeripheralCallback()

    // A command starts a GATT operation and returns true when a callback will follow.
    private val commands = ArrayDeque<(BluetoothGatt) -> Boolean>()
    private var commandRunning = false

    /**
     * Enables or disables notifications: setCharacteristicNotification, then a write of the
     * characteristic's 0x2902 descriptor. onNotificationStateUpdate reports the result.
     */
    fun setNotify(characteristic: BluetoothGattCharacteristic, enable: Boolean) {
        // Unlike the BLESSED library's setNotify, which returns a Boolean saying whether the
        // request was queued, this returns nothing. A request made while not connected is only
        // logged and dropped here, and the caller gets no sign of it.
        enqueue { bluetoothGatt ->
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            val value = if (enable) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }
            val started = descriptor != null &&
                bluetoothGatt.setCharacteristicNotification(characteristic, enable) &&
                writeDescriptor(bluetoothGatt, descriptor, value)
            if (!started) {
                Timber.e("setNotify($enable) failed for ${characteristic.uuid} (descriptor: ${descriptor != null})")
                peripheralCallback.onNotificationStateUpdate(this, characteristic, GattStatus.FAILURE)
            }
            started
        }
    }

    /**
     * Unlike the BLESSED library's writeCharacteristic, which returns a Boolean saying whether the
     * write was queued, this returns nothing. A write made while not connected, or one the gatt
     * refuses to start, is only logged.
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: WriteType) {
        val bytes = value.copyOf()
        enqueue { bluetoothGatt ->
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeCharacteristic(characteristic, bytes, writeType.value) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = bytes
                characteristic.writeType = writeType.value
                @Suppress("DEPRECATION")
                bluetoothGatt.writeCharacteristic(characteristic)
            }
            if (!started) {
                Timber.e("Write of ${bytes.size} bytes to ${characteristic.uuid} not started")
            }
            started
        }
    }

    /**
     * Unlike the BLESSED library's requestMtu, which returns a Boolean, this returns nothing. A
     * request made while not connected is dropped with a warning, and one the gatt refuses to
     * start is only logged.
     */
    fun requestMtu(mtu: Int) {
        enqueue { bluetoothGatt ->
            bluetoothGatt.requestMtu(mtu).also { started ->
                if (!started) Timber.e("MTU request ($mtu) not started")
            }
        }
    }

    /**
     * Disconnects, or abandons a connection still being made. onDisconnectedPeripheral follows.
     */
    fun cancelConnection() {
        handler.post {
            val currentGatt = gatt
            when {
                currentGatt == null -> Unit
                state == State.CONNECTING -> {
                    // Once closed, the gatt reports nothing more, so the disconnection is reported here.
                    currentGatt.disconnect()
                    close(currentGatt)
                    centralCallback?.onDisconnectedPeripheral(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST)
                }
                state == State.CONNECTED -> {
                    state = State.DISCONNECTING
                    commands.clear()
                    currentGatt.disconnect()
                }
            }
        }
    }

    internal fun connect(centralCallback: BluetoothCentralManagerCallback, peripheralCallback: BluetoothPeripheralCallback) {
        handler.post {
            if (state != State.DISCONNECTED) {
                Timber.w("Peripheral $address is already connecting or connected")
                return@post
            }
            this.centralCallback = centralCallback
            this.peripheralCallback = peripheralCallback
            state = State.CONNECTING
            Timber.d("Connecting to $address")
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            if (gatt == null) {
                state = State.DISCONNECTED
                centralCallback.onConnectionFailed(this, HciStatus.UNKNOWN)
            }
        }
    }

    private fun enqueue(command: (BluetoothGatt) -> Boolean) {
        handler.post {
            if (state != State.CONNECTED) {
                Timber.w("Peripheral $address is not connected, GATT operation dropped")
                return@post
            }
            commands.addLast(command)
            nextCommand()
        }
    }

    private fun nextCommand() {
        while (!commandRunning) {
            val currentGatt = gatt ?: return
            val command = commands.removeFirstOrNull() ?: return
            commandRunning = command(currentGatt)
        }
    }

    // Called (on the handler's thread) when the running operation's callback has arrived.
    private fun completeCommand() {
        commandRunning = false
        nextCommand()
    }

    private fun writeDescriptor(bluetoothGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bluetoothGatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            bluetoothGatt.writeDescriptor(descriptor)
        }

    private fun close(currentGatt: BluetoothGatt) {
        currentGatt.close()
        gatt = null
        state = State.DISCONNECTED
        commands.clear()
        commandRunning = false
    }

    private fun onConnectionStateChange(changedGatt: BluetoothGatt, status: Int, newState: Int) {
        if (changedGatt !== gatt) return // a gatt already closed
        Timber.d("Connection state of $address: status $status, newState $newState")
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (state == State.CONNECTING) {
                state = State.CONNECTED
                enqueue { it.discoverServices() }
                centralCallback?.onConnectedPeripheral(this)
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            val wasConnecting = state == State.CONNECTING
            close(changedGatt)
            if (wasConnecting) {
                centralCallback?.onConnectionFailed(this, HciStatus.fromValue(status))
            } else {
                centralCallback?.onDisconnectedPeripheral(this, HciStatus.fromValue(status))
            }
        }
    }

    private fun onServicesDiscovered(status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Timber.d("Services of $address discovered: ${services.map { it.uuid }}")
            peripheralCallback.onServicesDiscovered(this)
        } else {
            Timber.e("Service discovery of $address failed, status $status: disconnecting")
            cancelConnection()
        }
        completeCommand()
    }

    private fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Timber.e("Descriptor ${descriptor.uuid} write failed, status $status")
        }
        if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG_UUID) {
            peripheralCallback.onNotificationStateUpdate(this, descriptor.characteristic, GattStatus.fromValue(status))
        }
        completeCommand()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { this@BluetoothPeripheral.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { this@BluetoothPeripheral.onServicesDiscovered(status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { this@BluetoothPeripheral.onDescriptorWrite(descriptor, status) }
        }

        // Robolectric calls this inside writeCharacteristic; posting keeps the next write out of that call.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.e("Write to ${characteristic.uuid} failed, status $status")
            }
            handler.post { completeCommand() }
        }

        // Before Android 13 the value comes in the characteristic; it is copied before a later
        // notification replaces it.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            handler.post {
                peripheralCallback.onCharacteristicUpdate(this@BluetoothPeripheral, value, characteristic, GattStatus.SUCCESS)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            val copy = value.copyOf()
            handler.post {
                peripheralCallback.onCharacteristicUpdate(this@BluetoothPeripheral, copy, characteristic, GattStatus.SUCCESS)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                Timber.d("MTU of $address: $mtu, status $status")
                peripheralCallback.onMtuChanged(this@BluetoothPeripheral, mtu, GattStatus.fromValue(status))
                completeCommand()
            }
        }
    }

    private companion object {
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
