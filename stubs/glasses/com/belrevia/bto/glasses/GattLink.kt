// Stand-in for the glasses (a Bluetooth device; this machine has none), driven through
// Robolectric's Bluetooth shadows: the glasses' end of one GATT connection.
package com.belrevia.bto.glasses

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.belrevia.bto.lib.bluetooth.ble.ToozBleProfile
import com.belrevia.bto.lib.bluetooth.ble.ToozBleProfile.RX_CHARACTERISTIC_UUID as RX
import com.belrevia.bto.lib.bluetooth.ble.ToozBleProfile.TX_CHARACTERISTIC_UUID as TX
import com.belrevia.bto.lib.protocol.extensions.readMessage
import com.belrevia.bto.lib.protocol.extensions.toByteArray
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.CLIENT_CONFIG_UUID as CLIENT_CONFIG
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.CONTROL_POINT_UUID as CONTROL_POINT
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.DATA_UUID as DATA
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.DOWNLOAD
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.PREPARE_DOWNLOAD
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.UPGRADE_SERVICE_UUID as UPGRADE_SERVICE
import com.belrevia.bto.toozotaupdater.app.DoFlashing.Companion.VERIFY
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

/**
 * Offers the Bluetooth chip's firmware-upgrade service and the UART service on one GATT
 * connection. It stands between the shadow and the app's callback to see every write, forwards
 * every callback, and sends notifications (once the app has turned them on through the 0x2902
 * descriptor) as posts to the main looper.
 */
internal class GattLink(private val glasses: Glasses, private val gatt: BluetoothGatt) : BluetoothGattCallback() {
    private val shadow = shadowOf(gatt)
    private val app: BluetoothGattCallback = shadow.gattCallback
    private val main = Handler(Looper.getMainLooper())

    private val controlPoint = characteristic(CONTROL_POINT, WRITE or NOTIFY)
    private val data = characteristic(DATA, WRITE)
    private val rx = characteristic(RX, NOTIFY)
    private val tx = characteristic(TX, WRITE_NO_RESPONSE)

    private var mtu = 23
    private val notifying = mutableSetOf<UUID>()

    // Upgrade: PREPARE_DOWNLOAD, then DOWNLOAD with the length, the image, VERIFY with its CRC-32.
    private var prepared = false
    private var expectedSize = -1
    private val image = ByteArrayOutputStream()

    // UART: bytes of a message still arriving.
    private val uart = ByteArrayOutputStream()

    init {
        shadow.addDiscoverableService(service(UPGRADE_SERVICE, controlPoint, data))
        shadow.addDiscoverableService(service(ToozBleProfile.UART_SERVICE_UUID, rx, tx))
        shadow.allowCharacteristicNotification(controlPoint)
        shadow.allowCharacteristicNotification(rx)
        shadow.setGattCallback(this)
        main.post { shadow.notifyConnection(glasses.address) }
    }

    @Synchronized
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION")
        val value = characteristic.value?.copyOf() ?: ByteArray(0)
        when (characteristic.uuid) {
            CONTROL_POINT -> command(value)
            DATA -> imageData(value)
            TX -> uartData(value)
        }
        app.onCharacteristicWrite(gatt, characteristic, status)
    }

    @Synchronized
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        if (descriptor.uuid == CLIENT_CONFIG) {
            @Suppress("DEPRECATION")
            val on = (descriptor.value?.firstOrNull()?.toInt() ?: 0) and 0x03 != 0
            if (on) notifying += descriptor.characteristic.uuid else notifying -= descriptor.characteristic.uuid
        }
        app.onDescriptorWrite(gatt, descriptor, status)
    }

    @Synchronized
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
        app.onMtuChanged(gatt, mtu, status)
    }

    private fun command(value: ByteArray) {
        val status = when (value.firstOrNull()) {
            // The chip takes an upgrade only while the glasses run their loader
            PREPARE_DOWNLOAD -> if (!glasses.loader) ILLEGAL_STATE else {
                prepared = true
                expectedSize = -1
                image.reset()
                OK
            }
            DOWNLOAD -> when {
                !prepared -> ILLEGAL_STATE
                value.size < 5 || intAt(value) !in 1..MAX_IMAGE_SIZE -> INVALID_IMAGE_SIZE
                else -> {
                    expectedSize = intAt(value)
                    image.reset()
                    OK
                }
            }
            VERIFY -> if (expectedSize < 0) ILLEGAL_STATE else verify(value)
            else -> UNSUPPORTED
        }
        notify(controlPoint, byteArrayOf(status))
    }

    private fun verify(value: ByteArray): Byte {
        val bytes = image.toByteArray()
        val size = expectedSize
        prepared = false
        expectedSize = -1
        val crc = CRC32().apply { update(bytes) }.value
        if (value.size < 5 || bytes.size != size || crc != (intAt(value).toLong() and 0xFFFFFFFFL)) return VERIFY_FAILED
        glasses.btVersion = Glasses.findVersion(bytes) ?: return INVALID_IMAGE
        return OK
    }

    private fun imageData(value: ByteArray) {
        if (expectedSize < 0) notify(controlPoint, byteArrayOf(ILLEGAL_STATE)) else image.write(value)
    }

    /** Rebuilds the messages from the written chunks and acknowledges each one that needs it. */
    private fun uartData(value: ByteArray) {
        uart.write(value)
        while (uart.size() >= 21) {
            val bytes = uart.toByteArray()
            val buffer = ByteBuffer.wrap(bytes)
            val jsonSize = buffer.getShort(14).toInt() and 0xFFFF
            val payloadSize = buffer.getInt(16)
            if (bytes[0] != BluetoothMessage.START_FLAG || payloadSize < 0) {
                uart.reset()
                return
            }
            val size = 21 + jsonSize + payloadSize
            if (bytes.size < size) return
            uart.reset()
            uart.write(bytes, size, bytes.size - size)

            val message = DataInputStream(ByteArrayInputStream(bytes, 0, size)).readMessage()
            glasses.receivedOverUart(message.messageType)
            val type = message.messageType
            if (type != BluetoothMessageType.ACK.code && type != BluetoothMessageType.NAK.code) {
                notify(rx, BluetoothMessage.createAckMessage(AckData(message.messageId)).toByteArray())
            }
        }
    }

    /** Sends [value] as notifications of [characteristic], cut to fit the MTU. */
    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (glasses.silent) return
        val chunks = value.toList().chunked(mtu - 3).map { it.toByteArray() }
        main.post {
            if (shadow.isClosed || !shadow.isConnected || characteristic.uuid !in notifying) return@post
            for (chunk in chunks) {
                @Suppress("DEPRECATION")
                characteristic.value = chunk
                app.onCharacteristicChanged(gatt, characteristic, chunk)
            }
        }
    }

    private fun intAt(value: ByteArray) = ByteBuffer.wrap(value, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int

    // The rest is forwarded as it is.
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        app.onConnectionStateChange(gatt, status, newState)
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        app.onCharacteristicRead(gatt, characteristic, status)
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
        app.onCharacteristicRead(gatt, characteristic, value, status)
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
        app.onCharacteristicChanged(gatt, characteristic)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
        app.onCharacteristicChanged(gatt, characteristic, value)
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        app.onDescriptorRead(gatt, descriptor, status)
    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) =
        app.onDescriptorRead(gatt, descriptor, status, value)
    override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)
    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
    override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)

    companion object {
        const val OK: Byte = 0
        const val UNSUPPORTED: Byte = 1
        const val ILLEGAL_STATE: Byte = 2
        const val VERIFY_FAILED: Byte = 3
        const val INVALID_IMAGE: Byte = 4
        const val INVALID_IMAGE_SIZE: Byte = 5

        const val MAX_IMAGE_SIZE = 1024 * 1024

        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY

        private fun characteristic(uuid: UUID, properties: Int): BluetoothGattCharacteristic {
            val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (properties and NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            return characteristic
        }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }
    }
}
