/*
 * Manages a single BLE link to a device, moving framed messages in both directions. connect or
 * listen starts a scan, and a discovered peripheral is matched by address or name, after which
 * scanning stops and a connection is opened. The link requests an MTU, waits for it, then picks
 * the RX and TX characteristics and enables notifications. It reports Connected only once
 * notifications succeed. Incoming notification bytes pile up in receivedDataStream until the
 * header says a whole frame has arrived, then the frame is parsed and handed to the listener.
 * Outgoing messages are fragmented and written one at a time, and a new send is held back while an
 * earlier message still waits for its ACK or NAK.
 */
package com.belrevia.bto.lib.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.belrevia.bto.lib.bluetooth.async.Bluetooth
import com.belrevia.bto.lib.bluetooth.async.Bluetooth.Listener
import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice
import com.belrevia.bto.lib.bluetooth.model.ConnectionState
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.MessageDataConverter
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.lib.protocol.message.data.NakData
import com.belrevia.bto.lib.protocol.validation.InvalidMessageFormatException
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothCentralManagerCallback
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.BondState
import com.welie.blessed.GattStatus
import com.welie.blessed.HciStatus
import com.welie.blessed.ScanFailure
import com.welie.blessed.WriteType
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import timber.log.Timber

internal class BluetoothBle(private val context: Context) : Bluetooth {

    private var bluetoothCentralManagerCallback: BluetoothCentralManagerCallback? = null
    private var bluetoothCentralManager: BluetoothCentralManager? = null
    private var bluetoothPeripheralCallback: BluetoothPeripheralCallback? = null

    private var listener: Listener? = null
    /**
     * The listener is notified only when the value actually changes, so repeated Disconnected
     * assignments from several failure callbacks produce one callback.
     */
    override var connectionState: ConnectionState = ConnectionState.Disconnected
        set(value) {
            if (field != value) {
                field = value
                listener?.onConnectionStateChanged(field)
            }
        }
    /**
     * A null address puts shouldConnectToPeripheral into name-only matching, which is what listen
     * relies on.
     */
    private var address: String? = null
    private var peripheral: BluetoothPeripheral? = null
    /**
     * Set only in onMtuChanged; the services job polls it before looking up characteristics.
     */
    private var mtuChanged: Boolean = false
    /**
     * Fragments are mtuSize - 10 bytes long, so until onMtuChanged replaces this they are 10 bytes
     * each.
     */
    private var mtuSize = 20
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds notification fragments across onCharacteristicUpdate calls until a whole frame is
     * present; it is cleared after parsing, on a bad header, or on disconnect.
     */
    private val receivedDataStream = ByteArrayOutputStream()
    /**
     * Attempt count per message id, starting at 0 on the first call; entries are removed only when
     * the limit is hit.
     */
    private val sendMessageRetriesMap = hashMapOf<Int, Int>()
    /**
     * Ids sent and not yet answered; while this holds any id, sendBluetoothMessage reschedules
     * instead of writing.
     */
    private val messagesWaitingForAckOrNak = mutableListOf<Int>()

    init {
        setupBluetooth()
    }

    override fun connect(address: String, listener: Listener) {
        this.address = address
        this.listener = listener
        bluetoothCentralManager?.scanForPeripherals()
    }

    override fun listen(listener: Listener) {
        // Clearing the address means any peripheral whose name contains the identifier is
        // accepted.
        this.address = null
        this.listener = listener
        bluetoothCentralManager?.scanForPeripherals()
    }

    /**
     * Connection state is not changed here; it changes when onDisconnectedPeripheral fires.
     */
    override fun disconnect() {
        bluetoothCentralManager?.stopScan()
        peripheral?.let {
            it.cancelConnection()
            bluetoothCentralManager?.cancelConnection(it)
        }
    }

    /**
     * Will send the [BluetoothMessage] to the Tooz. While an earlier [BluetoothMessage] is still waiting for its
     * ACK or NAK, [sendBluetoothMessage] is called again with the [BluetoothMessage] after a short interval, until
     * the maximum number of retries is reached.
     *
     * @param [message] a [BluetoothMessage].
     */
    override fun sendBluetoothMessage(message: BluetoothMessage) {
        synchronized(this) {
            // The first call finds no entry and stores 0, the next stores 1, and so on, so a
            // message can be attempted 40 times (0 to 39) before the 41st call drops it.
            val retries = sendMessageRetriesMap[message.messageId]?.plus(1) ?: 0
            if (retries >= maxRetries) {
                messagesWaitingForAckOrNak.remove(message.messageId)
                sendMessageRetriesMap.remove(message.messageId)
                return
            }
            sendMessageRetriesMap[message.messageId] = retries

            // Only one unanswered message may be in flight; writing while one waits would
            // interleave fragments of two frames.
            if (messagesWaitingForAckOrNak.isEmpty()) {
                txCharacteristic?.let { gattCharacteristic ->
                    if (isAckOrNak(message).not()) {
                        messagesWaitingForAckOrNak.add(message.messageId)
                    }

                    val bytes = serializeAndFragmentBluetoothMessage(message)
                    // Fragments are written in order without response; the receiver must
                    // reassemble them in that order.
                    bytes.forEach { messagePart ->
                        peripheral?.writeCharacteristic(
                            gattCharacteristic,
                            messagePart,
                            WriteType.WITHOUT_RESPONSE
                        )
                    }

                    // The id is dropped after 5 seconds even without a reply, so a lost ACK blocks
                    // further sends for at most that long.
                    handler.postDelayed(
                        { messagesWaitingForAckOrNak.remove(message.messageId) },
                        clearMessageWaitingForAckTimeout
                    )
                }
            } else {
                // The same message comes back through this method, so each wait counts as one
                // retry; with a 50 ms interval, 40 retries span about 2 seconds.
                handler.postDelayed({ sendBluetoothMessage(message) }, retryInterval)
            }
        }
    }

    private fun setupBluetooth() {
        bluetoothPeripheralCallback = object : BluetoothPeripheralCallback() {
            override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
                // The job polls every 100 ms, and the counter caps the wait for the MTU flag.
                var counter = 0
                val job = object : Runnable {
                    override fun run() {
                        counter++
                        if (mtuChanged || counter >= 40) {
                            peripheral.services.forEach { service ->
                                for (characteristic in service.characteristics) {
                                    when (characteristic.uuid) {
                                        ToozBleProfile.RX_CHARACTERISTIC_UUID -> {
                                            rxCharacteristic = characteristic
                                            // Enabling notifications on RX is what later triggers
                                            // onNotificationStateUpdate and hence the Connected
                                            // state.
                                            peripheral.setNotify(characteristic, true)
                                        }
                                        ToozBleProfile.TX_CHARACTERISTIC_UUID -> {
                                            txCharacteristic = characteristic
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reposting the same Runnable keeps the counter across polls.
                            handler.postDelayed(this, 100)
                        }
                    }
                }

                handler.postDelayed(job, 100)
            }

            override fun onNotificationStateUpdate(
                peripheral: BluetoothPeripheral,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                if (status == GattStatus.SUCCESS) {
                    // The peripheral is stored only here, so until notifications succeed every
                    // writeCharacteristic call in sendBluetoothMessage is skipped by the null-safe
                    // call.
                    this@BluetoothBle.peripheral = peripheral
                    connectionState = ConnectionState.Connected(
                        BluetoothDevice(
                            name = peripheral.name ?: "UNKNOWN",
                            address = peripheral.address,
                            isBonded = peripheral.bondState == BondState.BONDED
                        )
                    )
                }
            }

            @Throws(InvalidMessageFormatException::class)
            override fun onCharacteristicUpdate(
                peripheral: BluetoothPeripheral,
                value: ByteArray,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                // A frame may span several notifications, so each value is appended and the stream
                // is checked again.
                receivedDataStream.write(value)
                if (isBluetoothMessageReceived()) {
                    val message = createBluetoothMessage()
                    Timber.d("Bluetooth message received: $message")
                    // The waiting list is updated before the listener sees the message, so a send
                    // made from the callback is not blocked by the id just answered.
                    handleMessageQueueCounter(message)
                    listener?.onBluetoothMessageReceived(message)
                }
            }

            override fun onBondingFailed(peripheral: BluetoothPeripheral) {
                Timber.e("Tooz connection to peripheral ${peripheral.address} with name ${peripheral.name} failed bonding")
                connectionState = ConnectionState.Disconnected
            }

            override fun onBondLost(peripheral: BluetoothPeripheral) {
                Timber.e("Tooz connection to peripheral ${peripheral.address} with name ${peripheral.name} lost bonding")
                connectionState = ConnectionState.Disconnected
            }

            override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
                // Any other negotiated MTU leaves mtuChanged false, and the services job then
                // falls back after its 40 polls.
                if (mtu == ToozBleProfile.BLE_PACKET_SIZE) {
                    mtuChanged = true
                    mtuSize = mtu
                }
            }
        }
        bluetoothCentralManagerCallback = object : BluetoothCentralManagerCallback() {
            override fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {
                // The MTU request comes first; onServicesDiscovered delays its characteristic
                // lookup until this is answered or times out.
                peripheral.requestMtu(ToozBleProfile.BLE_PACKET_SIZE)
            }

            override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
                Timber.e("Tooz connection to peripheral ${peripheral.address} with name ${peripheral.name} failed because of state $status")
                // Only the state is changed here; no reconnect or new scan is started.
                connectionState = ConnectionState.Disconnected
            }

            override fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {
                connectionState = ConnectionState.Disconnected
                this@BluetoothBle.peripheral = null
                // Bytes of a message cut off by the drop must not prefix the next connection's
                // first message.
                receivedDataStream.reset()
            }

            override fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
                if (shouldConnectToPeripheral(peripheral)) {
                    // Scanning stops before connecting, so a second matching advertisement cannot
                    // start another connection.
                    bluetoothCentralManager?.stopScan()
                    bluetoothPeripheralCallback?.let { bluetoothPeripheralCallback ->
                        bluetoothCentralManager?.connectPeripheral(peripheral, bluetoothPeripheralCallback)
                    }
                }
            }

            override fun onScanFailed(scanFailure: ScanFailure) {
                Timber.e("Tooz scan failed: $scanFailure")
            }
        }
        bluetoothCentralManager = BluetoothCentralManager(
            context,
            bluetoothCentralManagerCallback as BluetoothCentralManagerCallback,
            handler
        )
    }

    private fun shouldConnectToPeripheral(peripheral: BluetoothPeripheral): Boolean {
        // Match the requested address first, otherwise fall back to a name containing the identifier
        address?.let { address ->
            if (peripheral.address == address) {
                return true
            }
        }
        // The comparison uses the lowercased name; a peripheral with no name never matches.
        return peripheral.name?.lowercase()?.contains(ToozBleProfile.IDENTIFIER) ?: false
    }

    private fun isBluetoothMessageReceived(): Boolean {
        val size = receivedDataStream.size()
        // 21 bytes is the fixed frame overhead: start flag 1, id 4, type 1, timestamp 8, json size
        // 2, payload size 4, and end flag 1.
        if (size < 21) {
            return false // Not enough bytes for a complete message
        }

        val bytes = receivedDataStream.toByteArray()

        // The json size sits at offsets 14–15 and the payload size at 16–19, right after the flag,
        // id, type and timestamp.
        val jsonSizeBuffer =
            ByteBuffer.allocate(2)
                .put(bytes[14])
                .put(bytes[15])
                .apply { rewind() }
        val payloadSizeBuffer =
            ByteBuffer.allocate(4)
                .put(bytes[16])
                .put(bytes[17])
                .put(bytes[18])
                .put(bytes[19])
                .apply { rewind() }

        // ByteBuffer reads big-endian by default, matching the order putShort and putInt use when
        // sending.
        val jsonSize = jsonSizeBuffer.short
        val payloadSize = payloadSizeBuffer.int
        // A negative size cannot describe a real frame, and buffering would otherwise wait for it
        // forever.
        if (jsonSize < 0 || payloadSize < 0) {
            receivedDataStream.reset()
            return false // Malformed header, discard the received bytes
        }

        // 21L makes the sum Long, so a large payloadSize cannot overflow Int. For example, json 5
        // and payload 100 need at least 126 bytes.
        return bytes.size.toLong() >= 21L +
            jsonSize +
            payloadSize
    }

    private fun createBluetoothMessage(): BluetoothMessage {
        // Fields are read in the same order and widths that serializeAndFragmentBluetoothMessage
        // writes them.
        val buffer = ByteBuffer.wrap(receivedDataStream.toByteArray())

        val startFlag = buffer.get()
        val messageId = buffer.int
        val messageType = buffer.get()
        val timestamp = buffer.long
        val jsonSize = buffer.short
        val payloadSize = buffer.int
        val jsonData = ByteArray(jsonSize.toInt()).also { buffer.get(it) }
        val payloadData = ByteArray(payloadSize).also { buffer.get(it) }
        val endFlag = buffer.get()

        return BluetoothMessage(
            startFlag = startFlag,
            messageId = messageId,
            messageType = messageType,
            timestamp = timestamp,
            jsonSize = jsonSize,
            jsonData = jsonData,
            payloadSize = payloadSize,
            payloadData = payloadData,
            endFlag = endFlag
        ).also {
            // The reset clears the whole stream, including any bytes received after this frame's
            // end flag.
            receivedDataStream.reset()
        }
    }

    private fun serializeAndFragmentBluetoothMessage(message: BluetoothMessage): List<ByteArray> {
        val buffer = ByteBuffer.allocate(message.size)

        buffer.put(message.startFlag)
        buffer.putInt(message.messageId)
        buffer.put(message.messageType)
        buffer.putLong(message.timestamp)
        buffer.putShort(message.jsonSize)
        buffer.putInt(message.payloadSize)
        // Empty sections are skipped, so a frame with no json or payload is exactly 21 bytes.
        if (message.jsonSize > 0) {
            buffer.put(message.jsonData)
        }
        if (message.payloadSize > 0) {
            buffer.put(message.payloadData)
        }
        buffer.put(message.endFlag)

        val result = mutableListOf<ByteArray>()
        buffer.rewind()

        while (buffer.hasRemaining()) {
            // With the default mtuSize of 20, a 21-byte frame is split into chunks of 10, 10 and 1
            // bytes.
            val chunkSize = min(buffer.remaining(), mtuSize - 10)
            val chunk = ByteArray(chunkSize)
            buffer.get(chunk)
            result.add(chunk)
        }

        return result
    }

    private fun isAckOrNak(message: BluetoothMessage) =
        message.messageType == BluetoothMessageType.ACK.code ||
            message.messageType == BluetoothMessageType.NAK.code

    @Throws(InvalidMessageFormatException::class)
    private fun handleMessageQueueCounter(message: BluetoothMessage) {
        // Non-ACK and non-NAK messages fail both casts and leave the waiting list unchanged.
        val idOfMessageSend = (MessageDataConverter.fromBluetoothMessage(message) as? AckData)?.msgId
            ?: (MessageDataConverter.fromBluetoothMessage(message) as? NakData)?.msgId

        if (idOfMessageSend != null) {
            messagesWaitingForAckOrNak.remove(idOfMessageSend)
        }
    }

    private companion object {
        /**
         * Together with retryInterval this bounds how long a message waits behind an unanswered
         * one.
         */
        private const val maxRetries = 40
        private const val retryInterval = 50L
        /**
         * Delay after a send before its id is removed from the waiting list, reply or not.
         */
        private const val clearMessageWaitingForAckTimeout = 5_000L
    }
}
