/*
 * getFileInfo must run first: it loads the whole file into mFileData, which flashFile then sends
 * in the way its mode picks. Modes 0 and 1 hand the file to the given connection as the payload of
 * a single message and return that send's result. Mode 2 starts a BtUpgrade, whose GATT callbacks
 * each trigger the next step until finish posts the outcome to mBTHandler. mBTHandler therefore
 * has to be set before a mode-2 flash, because progress and the result are both posted to it. All
 * work of BtUpgrade is re-posted to the main looper, so its fields are touched from one thread
 * only.
 */
package com.belrevia.bto.toozotaupdater.app

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.toozotaupdater.AppConstants
import com.belrevia.bto.toozotaupdater.service.BluetoothConnection

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

import timber.log.Timber

/**
 * Checks a flash file from the assets and sends it to the device: the bootloader (mode 0) and the
 * STM firmware (mode 1) as one write request over SPP, whose response RunOTAActivity's handler
 * takes; the Bluetooth chip's firmware (mode 2) through the chip's OTA firmware-upgrade service over
 * BLE, whose end is posted to mBTHandler as BT_FLASHING_OK or BT_FLASHING_FAILED.
 */
class DoFlashing(private val mActivity: Activity, private val mShowLogData: ShowLogData) {

    companion object {
        /**
         * CLIENT_CONFIG_UUID is the standard Client Characteristic Configuration descriptor of
         * BLE, written to turn notifications on.
         */
        val UPGRADE_SERVICE_UUID: UUID = UUID.fromString("ae5d1e47-5c13-43a0-8635-82ad38a1381f")
        val CONTROL_POINT_UUID: UUID = UUID.fromString("a3dd50bf-f7a7-4e99-838e-570a086c661b")
        val DATA_UUID: UUID = UUID.fromString("a2e86c7a-d961-4091-b74f-2409e72efe26")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        // Control point commands
        const val PREPARE_DOWNLOAD: Byte = 1
        /**
         * Each command is the first byte of a control point write; DOWNLOAD and VERIFY carry a
         * little-endian Int after it.
         */
        const val DOWNLOAD: Byte = 2
        const val VERIFY: Byte = 3

        // Control point status, the first byte of each notification
        const val STATUS_OK: Byte = 0

        /**
         * The requested MTU is MAX_CHUNK_SIZE + 3 = 131, the 3 bytes being the ATT header;
         * DEFAULT_MTU 23 is the BLE default, which gives 20-byte chunks until a larger MTU is
         * granted.
         */
        const val MAX_CHUNK_SIZE = 128
        const val DEFAULT_MTU = 23
    }

    /**
     * Must be assigned before flashFile runs with mode 2, or the first progress or result post
     * throws.
     */
    lateinit var mBTHandler: Handler

    /**
     * Runs every GATT callback and every write, so BtUpgrade's state changes in one thread and in
     * callback order.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by getFileInfo and flashFile; it stays null after a failed read, so flashFile then
     * returns false.
     */
    private var mFileData: ByteArray? = null

    /**
     * Reads the flash file from the assets and keeps it for flashFile.
     *
     * @return false when the file is missing or empty
     */
    fun getFileInfo(filename: String, mode: Byte): Boolean {
        // Cleared first so that a failed read cannot leave an earlier file to be flashed.
        mFileData = null
        val data = try {
            mActivity.assets.open(filename).use { it.readBytes() }
        } catch (e: IOException) {
            Timber.e("Flash file %s not found: %s", filename, e.toString())
            null
        }

        // An empty file is treated like a missing one.
        if (data == null || data.isEmpty()) {
            log("Flash file missing or empty: $filename")
            return false
        }

        Timber.i("Flash file %s (mode %d): %d bytes", filename, mode, data.size)
        log("$filename (${data.size} bytes)")
        mFileData = data
        return true
    }

    /**
     * Sends the file read by getFileInfo.
     *
     * @return whether the step may go on: false when there is no file, no connection or the write
     * fails
     */
    fun flashFile(connection: BluetoothConnection?, mode: Byte, device: BluetoothDevice?): Boolean {
        val data = mFileData ?: return false

        return when (mode) {
            0.toByte() -> sendFile(connection, AppConstants.BOOTLOADER_WRITE_REQ, data)
            1.toByte() -> sendFile(connection, AppConstants.WRITE_REQ, data)
            // True here only means connectGatt returned a GATT object; success or failure arrives
            // later as BT_FLASHING_OK or BT_FLASHING_FAILED. A null device gives false without any
            // connection attempt.
            2.toByte() -> device != null && BtUpgrade(data).start(device)
            else -> false
        }
    }

    private fun sendFile(connection: BluetoothConnection?, messageType: Byte, data: ByteArray): Boolean {
        if (connection == null) {
            Timber.e("No connection for flashing")
            return false
        }

        // The JSON part is empty and the whole file is the payload.
        val bluetoothMessage = BluetoothMessage.createGenericMessage(messageType, byteArrayOf(), data)
        return connection.sendBluetoothMessage(bluetoothMessage)
    }

    private fun log(info: String) {
        // Posted to the UI thread so that log may be called from any thread.
        mActivity.runOnUiThread { mShowLogData.outputLogData(info) }
    }

    private fun postToBTHandler(status: String) {
        val message = mBTHandler.obtainMessage()
        message.obj = status
        mBTHandler.sendMessage(message)
    }

    /**
     * One upgrade of the Bluetooth chip: connect, turn on control point notifications, then
     * PREPARE_DOWNLOAD, DOWNLOAD with the length, the image in chunks, VERIFY with the CRC-32. Every
     * GATT callback is handled on the main looper, and each chunk is written from a posted task
     * once the previous write has completed.
     */
    private inner class BtUpgrade(private val mImage: ByteArray) : BluetoothGattCallback() {
        private var mGatt: BluetoothGatt? = null
        private var mControlPoint: BluetoothGattCharacteristic? = null
        private var mData: BluetoothGattCharacteristic? = null
        /**
         * Starts at 20 bytes and changes only if the MTU request succeeds.
         */
        private var mChunkSize = DEFAULT_MTU - 3
        /**
         * Index of the first byte not yet written; it reaches mImage.size when every chunk has
         * been sent.
         */
        private var mOffset = 0
        /**
         * Starts at -1 so the first progress report adds a line and later reports replace it.
         */
        private var mLastPercent = -1
        /**
         * The command most recently sent, used to interpret the next control point notification.
         */
        private var mCommand: Byte = 0
        /**
         * Once set, it blocks a second finish and drops writes that were already queued.
         */
        private var mFinished = false

        fun start(device: BluetoothDevice): Boolean {
            mGatt = device.connectGatt(mActivity, false, this, BluetoothDevice.TRANSPORT_LE)
            return mGatt != null
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            mMainHandler.post {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The chunk size is chosen once the MTU reply arrives.
                    gatt.requestMtu(MAX_CHUNK_SIZE + 3)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finish(false, "BT connection lost")
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            mMainHandler.post {
                // Example: mtu 131 or 247 gives 128, while mtu 100 gives 97; on failure the size
                // stays 20 and service discovery goes ahead anyway.
                if (status == BluetoothGatt.GATT_SUCCESS) mChunkSize = minOf(MAX_CHUNK_SIZE, mtu - 3)
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            mMainHandler.post {
                val service = gatt.getService(UPGRADE_SERVICE_UUID)
                mControlPoint = service?.getCharacteristic(CONTROL_POINT_UUID)
                mData = service?.getCharacteristic(DATA_UUID)
                val descriptor = mControlPoint?.getDescriptor(CLIENT_CONFIG_UUID)

                // A missing service leaves mControlPoint null and so the descriptor null too,
                // which ends up in the same failure.
                if (mData == null || descriptor == null || !gatt.setCharacteristicNotification(mControlPoint, true)) {
                    finish(false, "BT upgrade service not found")
                    return@post
                }

                // The descriptor write enables notifications on the device side, and its callback
                // starts the command sequence.
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                if (!gatt.writeDescriptor(descriptor)) finish(false, "BT notifications failed")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            mMainHandler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) sendCommand(byteArrayOf(PREPARE_DOWNLOAD))
                else finish(false, "BT notifications failed")
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            mMainHandler.post {
                // Only data writes move the chunking on; after a control point write the code
                // waits for the notification instead.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(false, "BT write failed, status $status")
                } else if (characteristic.uuid == DATA_UUID) {
                    writeNextChunk()
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // The bytes arrive as a parameter from Android 13 on.
            mMainHandler.post { onControlPointStatus(value) }
        }

        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Read before posting, so the posted task sees this notification's bytes even if the
            // characteristic's value changes later.
            @Suppress("DEPRECATION")
            val value = characteristic.value
            mMainHandler.post { onControlPointStatus(value) }
        }

        private fun onControlPointStatus(value: ByteArray?) {
            // A null or empty value gives a null status, which counts as a failure.
            val status = value?.firstOrNull()
            if (status != STATUS_OK) {
                finish(false, "BT upgrade command $mCommand failed, status $status")
                return
            }

            // PREPARE_DOWNLOAD OK leads to DOWNLOAD with the size, DOWNLOAD OK to the first chunk,
            // and VERIFY OK to success; a status for any other command is ignored.
            when (mCommand) {
                PREPARE_DOWNLOAD -> sendCommand(withInt(DOWNLOAD, mImage.size))
                DOWNLOAD -> writeNextChunk()
                VERIFY -> finish(true, "BT upgrade verified")
            }
        }

        private fun writeNextChunk() {
            // Once all bytes are out, VERIFY carries the CRC-32 of the whole image, cut to its low
            // 32 bits.
            if (mOffset >= mImage.size) {
                val crc = CRC32()
                crc.update(mImage)
                sendCommand(withInt(VERIFY, crc.value.toInt()))
                return
            }

            // Example: a 300-byte image with 128-byte chunks goes out as 128, 128 and 44 bytes,
            // with mOffset at 128, 256 and 300 and progress at 42, 85 and 100.
            val chunk = mImage.copyOfRange(mOffset, minOf(mOffset + mChunkSize, mImage.size))
            mOffset += chunk.size
            // Progress is computed after mOffset moves, so the chunk being written already counts.
            showProgress(mOffset * 100 / mImage.size)
            write(mData!!, chunk)
        }

        private fun showProgress(percent: Int) {
            // Compares tenths: after 42 comes 85, and since 8 differs from 4 it is reported, while
            // 47 would not be.
            if (percent / 10 != mLastPercent / 10) {
                // Each new tenth restarts the step's wait
                postToBTHandler(AppConstants.BT_FLASHING_TIMEOUT_REFRESH)
                if (mLastPercent < 0) mShowLogData.outputLogData("BT upload $percent %")
                else mShowLogData.outputLogDataWithReplaceLastLine("BT upload $percent %")
            }
            mLastPercent = percent
        }

        private fun sendCommand(command: ByteArray) {
            // Saved before the write because the notification answering it arrives later.
            mCommand = command[0]
            write(mControlPoint!!, command)
        }

        private fun write(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // The next write waits for this one's callback, which a stack may call inside this call
            mMainHandler.post {
                @Suppress("DEPRECATION")
                characteristic.value = value
                @Suppress("DEPRECATION")
                if (!mFinished && !mGatt!!.writeCharacteristic(characteristic)) finish(false, "BT write failed")
            }
        }

        /**
         * Example: DOWNLOAD with 300 gives the bytes 02 2C 01 00 00.
         */
        private fun withInt(command: Byte, value: Int): ByteArray =
            ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(command).putInt(value).array()

        private fun finish(ok: Boolean, info: String) {
            // The disconnect callback that follows finish's own disconnect returns here, so only
            // one result is posted.
            if (mFinished) return
            mFinished = true

            Timber.i(info)
            if (ok) mShowLogData.outputLogDataOK(info) else mShowLogData.outputLogDataFail(info)
            // The GATT is disconnected and closed before the result is posted.
            mGatt?.disconnect()
            mGatt?.close()
            postToBTHandler(if (ok) AppConstants.BT_FLASHING_OK else AppConstants.BT_FLASHING_FAILED)
        }
    }
}
