// Starts the app in its host (Robolectric) with stand-in glasses: a device this machine does not
// have, played through Robolectric's Bluetooth shadows (stubs/glasses).
package com.belrevia.bto.toozotaupdater

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.widget.ListView
import android.widget.TextView
import com.belrevia.bto.glasses.Glasses
import com.belrevia.bto.toozotaupdater.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opens the main screen under Robolectric and prints the version text and the device rows without
 * asserting anything.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Turns the shadowed default adapter on before the activity starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Grants the location, storage and Bluetooth permissions up front, so launch does not stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
        // Registers glasses with default settings before launch, so they are there to be listed.
        Glasses().register()

        // setup() takes the activity through create, start and resume, and makes it visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        println(activity.findViewById<TextView>(R.id.textView_version_number).text)
        val rows = activity.findViewById<ListView>(R.id.devices_list)
        // Builds each row's view from the adapter directly instead of reading the ListView's
        // children.
        for (position in 0 until rows.adapter.count) {
            println((rows.adapter.getView(position, null, rows) as TextView).text)
        }
    }
}
