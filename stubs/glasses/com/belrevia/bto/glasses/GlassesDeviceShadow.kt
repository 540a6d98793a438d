// Stand-in for the glasses (a Bluetooth device; this machine has none), driven through
// Robolectric's Bluetooth shadows: this shadow of BluetoothDevice routes SPP and GATT to them.
package com.belrevia.bto.glasses

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Registered for all tests in robolectric.properties (shadows=). Each RFCOMM socket is new, so
 * the app can connect several times in a row; a socket to an address without registered
 * [Glasses] fails to connect. Every GATT connection to registered glasses is served by them.
 */
@Implements(BluetoothDevice::class)
class GlassesDeviceShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var realDevice: BluetoothDevice

    init {
        setGattConnectionInterceptor { gatt -> Glasses.find(gatt.device.address)?.attach(gatt) }
    }

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // As on Android, there is no socket while Bluetooth is off.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) throw IOException("Bluetooth is off")
        // The stock call checks the permission; its shared socket is not used.
        super.createRfcommSocketToServiceRecord(uuid)
        val socket = ReflectionHelpers.callStaticMethod<BluetoothSocket>(
            ShadowBluetoothSocket::class.java, "create", ClassParameter.from(BluetoothDevice::class.java, realDevice))
        val glasses = Glasses.find(realDevice.address)
        if (glasses == null) {
            shadowOf(socket).setConnectException(IOException("No glasses at ${realDevice.address}"))
            // Unlike Android, where a socket to an absent device fails only when connect() is
            // called, this socket is already closed when it is returned.
            socket.close()
        } else {
            glasses.serve(socket)
        }
        return socket
    }
}
