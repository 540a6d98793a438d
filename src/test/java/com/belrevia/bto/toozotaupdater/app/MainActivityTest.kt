/*
 * Drives MainActivity under Robolectric: listing and discovering devices, asking to enable
 * Bluetooth, and asking for location permission. Adapter state, permissions and ACTION_FOUND
 * broadcasts are set up through shadows. The main looper is idled by hand so that posted and timed
 * work runs. The first test follows the whole path from launch, through a 30-second scan, to
 * opening RunOTAActivity from a tapped row.
 */
package com.belrevia.bto.toozotaupdater.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.belrevia.bto.glasses.Glasses
import com.belrevia.toozotaupdater.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Grants the four permissions the activity checks. The permission test leaves this out so the
     * request is made.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /**
     * Renders each row through the adapter and appends " [bold]" when the typeface is bold, so
     * text and emphasis can be checked as one string.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        val view = list.adapter.getView(it, null, list) as TextView
        view.text.toString() + if (view.typeface?.style == Typeface.BOLD) " [bold]" else ""
    }

    /**
     * Broadcasts ACTION_FOUND for the device, then idles the main looper so the activity's
     * receiver has run before the next assertion.
     */
    private fun found(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsPairedGlassesFirstThenDiscoveredOnesAndOpensARow() {
        shadowOf(adapter).setEnabled(true)
        grant()
        Glasses("TOOZ-paired", "00:11:22:33:44:01").register()
        Glasses("headset", "00:11:22:33:44:02").register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.devices_list)
        val scan = activity.findViewById<Button>(R.id.btn_scan)

        assertEquals("Version 0.3.5-220324", activity.findViewById<TextView>(R.id.textView_version_number).text)
        // With Bluetooth on and permissions granted, launch starts discovery at once and disables
        // the scan button while it runs.
        assertTrue(adapter.isDiscovering)
        assertFalse(scan.isEnabled)
        assertEquals("Scanning…", scan.text)
        // With bonded = false the device counts as discovered rather than paired.
        val discovered = Glasses("tooz-new", "00:11:22:33:44:03").apply { bonded = false }.register()
        found(discovered.device)
        // The same device is announced twice but must appear once.
        found(discovered.device)
        found(Glasses("phone", "00:11:22:33:44:04").apply { bonded = false }.register().device)
        // The paired entry comes first, in bold, marked "(paired)". The discovered one has a space
        // before the line break. headset and phone are not listed at all.
        assertEquals(listOf("TOOZ-paired (paired)\n00:11:22:33:44:01 [bold]", "tooz-new \n00:11:22:33:44:03"), rows(list))

        // Thirty seconds of looper time ends the scan: discovery stops and the button reads Scan
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(scan.isEnabled)
        assertEquals("Scan", scan.text)
        assertFalse(adapter.isDiscovering)

        // A new scan rebuilds the list, so only the paired entry is left until something is found.
        scan.performClick()
        assertFalse(scan.isEnabled)
        assertEquals(1, list.adapter.count)
        // Tapping a row re-enables the scan button and starts RunOTAActivity. The row text,
        // without the bold marker, goes in DeviceName and the device goes in BluetoothDevice.
        shadowOf(list).performItemClick(0)
        assertTrue(scan.isEnabled)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RunOTAActivity::class.java.name, started.component!!.className)
        assertEquals("TOOZ-paired (paired)\n00:11:22:33:44:01", started.getStringExtra("DeviceName"))
        assertEquals("00:11:22:33:44:01", started.getParcelableExtra<BluetoothDevice>("BluetoothDevice")!!.address)
    }

    @Test
    fun asksToEnableBluetoothAndClosesOnRefusal() {
        // Permissions are granted but the adapter is left off, so launch asks to enable Bluetooth.
        grant()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_scan).performClick() // asks again once started
        // Drains every intent started for a result and keeps the enable requests: one from launch
        // and one from the button.
        val requests = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .filter { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }.toList()
        assertEquals(2, requests.size)
        // Refusing the enable request finishes the activity.
        shadowOf(activity).receiveResult(requests.last().intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun requestsLocationPermissionWhenMissing() {
        shadowOf(adapter).setEnabled(true)
        // Bluetooth is on but nothing is granted, so launch asks for location permission and does
        // not discover.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(adapter.isDiscovering)

        grant()
        // With request code 2, a granted result starts discovery and leaves the activity open.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(adapter.isDiscovering)
        assertFalse(activity.isFinishing)
        // A denied result for the same request finishes the activity.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
