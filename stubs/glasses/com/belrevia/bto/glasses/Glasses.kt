// Stand-in for the glasses (a Bluetooth device; this machine has none), driven through
// Robolectric's Bluetooth shadows. It answers from each request and its own state.
package com.belrevia.bto.glasses

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belrevia.bto.lib.bluetooth.ble.ToozBleProfile
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.data.StatusData
import com.belrevia.bto.toozotaupdater.AppConstants.BOOTLOADER_WRITE_REQ
import com.belrevia.bto.toozotaupdater.AppConstants.BOOTLOADER_WRITE_RESP
import com.belrevia.bto.toozotaupdater.AppConstants.DEVICE_INFO_REQ
import com.belrevia.bto.toozotaupdater.AppConstants.DEVICE_INFO_RESP
import com.belrevia.bto.toozotaupdater.AppConstants.MODE_REQ
import com.belrevia.bto.toozotaupdater.AppConstants.MODE_RESP
import com.belrevia.bto.toozotaupdater.AppConstants.WRITE_REQ
import com.belrevia.bto.toozotaupdater.AppConstants.WRITE_RESP
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One pair of glasses. Set its properties, then [register] it: from then on SPP sockets and GATT
 * connections to [address] reach it (see [GlassesDeviceShadow]) and LE scans find it.
 * Name and bonding take effect at [register]; the versions, battery and [silent] are read live.
 */
class Glasses(val name: String = "tooz-Glasses", val address: String = "00:11:22:33:44:55") {
    @Volatile var bonded = true
    /** Left out of the device info when null. */
    @Volatile var deviceType: Int? = 1
    @Volatile var battery = 80
    @Volatile var blVersion = "2023.01.15.a1b2c3"
    @Volatile var stmVersion = "2023.01.15.a1b2c3"
    @Volatile var btVersion = "2023.01.15.a1b2c3"
    /** Takes every request and answers nothing (SPP, upgrade service and UART alike). */
    @Volatile var silent = false
    /** Runs its loader rather than the app; MODE_REQ switches it. */
    @Volatile var loader = false

    private val sppRequests = CopyOnWriteArrayList<Byte>()
    private val uartMessages = CopyOnWriteArrayList<Byte>()

    /** Types of every SPP message received (ACKs included), in order. */
    val requests: List<Byte> get() = sppRequests.toList()

    /** Types of the messages received over the BLE UART, in order. */
    val uartRequests: List<Byte> get() = uartMessages.toList()

    val device: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    fun register(): Glasses {
        add(this)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = device
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        val others = adapter.bondedDevices.orEmpty().filter { it.address != address }
        shadowOf(adapter).setBondedDevices((if (bonded) others + device else others).toSet())
        advertise(adapter, device)
        return this
    }

    /** Shows up to LE scans: started later through the shadow's results, running ones directly. */
    private fun advertise(adapter: BluetoothAdapter, device: BluetoothDevice) {
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).addScanResult(result)
        for (scan in shadowOf(scanner).activeScans) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                Handler(Looper.getMainLooper()).post {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    /** Flags, complete local name and the UART service, as advertising data. */
    private fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(ToozBleProfile.UART_SERVICE_UUID.leastSignificantBits).putLong(ToozBleProfile.UART_SERVICE_UUID.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(17, 0x07) + uuid
    }

    /** Still the registered glasses at [address]; safe to ask from any thread, even between tests. */
    internal val isRegistered: Boolean get() = isCurrent(this)

    internal fun serve(socket: BluetoothSocket) = SppLink(this, socket).start()

    internal fun attach(gatt: BluetoothGatt) = GattLink(this, gatt)

    internal fun receivedOverUart(type: Byte) = uartMessages.add(type)

    /** The answer to one SPP request, or null for none. */
    internal fun answer(request: BluetoothMessage): BluetoothMessage? {
        val type = request.messageType
        sppRequests.add(type)
        if (silent) return null
        return when (type) {
            MODE_REQ -> {
                when (request.payloadData.firstOrNull()?.toInt()) {
                    1, 3 -> loader = true
                    2 -> loader = false
                }
                reply(MODE_RESP, if (loader) 1 else 0)
            }
            BluetoothMessageType.STATUS_REQ.code -> BluetoothMessage.createStatusMessage(StatusData(battery))
            DEVICE_INFO_REQ -> {
                val json = JSONObject()
                    .put("devicetype", deviceType)
                    .put("blfirmware", blVersion)
                    .put("stmfirmware", stmVersion)
                    .put("btfirmware", btVersion)
                BluetoothMessage.createGenericMessage(DEVICE_INFO_RESP, json.toString().toByteArray(), ByteArray(0))
            }
            BOOTLOADER_WRITE_REQ -> {
                val version = findVersion(request.payloadData)
                if (version != null) blVersion = version
                reply(BOOTLOADER_WRITE_RESP, if (version != null) 0 else INVALID_IMAGE)
            }
            WRITE_REQ -> {
                val version = findVersion(request.payloadData)
                if (version != null) stmVersion = version
                reply(WRITE_RESP, if (version != null) 0 else INVALID_IMAGE)
            }
            BluetoothMessageType.DISCONNECT.code -> BluetoothMessage.createDisconnectedMessage()
            else -> null
        }
    }

    private fun reply(type: Byte, status: Int) =
        BluetoothMessage.createGenericMessage(type, ByteArray(0), byteArrayOf(status.toByte()))

    companion object {
        /** Reason in a write response for an image without a version string. */
        const val INVALID_IMAGE = 4

        private val VERSION = Regex("(202\\d)\\.(\\d\\d)\\.(\\d\\d)\\.[^\\x00]{6}\\x00")

        private val registry = HashMap<String, Glasses>()
        private var owner: Any? = null

        /** The registry of this test: a new test (a new application) starts it empty. */
        private fun current(): MutableMap<String, Glasses> {
            val application = RuntimeEnvironment.getApplication()
            if (owner !== application) {
                registry.clear()
                owner = application
            }
            return registry
        }

        @Synchronized
        fun find(address: String): Glasses? = current()[address]

        @Synchronized
        private fun isCurrent(glasses: Glasses) = registry[glasses.address] === glasses

        @Synchronized
        private fun add(glasses: Glasses) {
            current()[glasses.address] = glasses
        }

        /** The first "YYYY.MM.DD.xxxxxx" followed by a zero byte in [image], without the zero. */
        fun findVersion(image: ByteArray): String? =
            VERSION.findAll(String(image, Charsets.ISO_8859_1))
                .firstOrNull { it.groupValues[2].toInt() in 1..12 && it.groupValues[3].toInt() in 1..31 }
                ?.value?.dropLast(1)
    }
}
