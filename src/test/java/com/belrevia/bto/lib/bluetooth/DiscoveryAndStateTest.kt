/*
 * Robolectric tests of BluetoothDiscoveryReceiver and BluetoothStateReceiver against the shadowed
 * default adapter. Broadcasts go through send, which idles the main looper so the receivers have
 * run before the next line. Every listener call is appended to events, and each test checks that
 * list with one assertEquals, which tests both the calls and their order. The discovery tests show
 * that broadcasts reach the receiver only between startDiscovery and the end of the scan, and that
 * listeners may remove themselves or restart discovery while being called.
 */
package com.belrevia.bto.lib.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.belrevia.bto.lib.bluetooth.discovery.BluetoothDiscovery
import com.belrevia.bto.lib.bluetooth.discovery.BluetoothDiscoveryReceiver
import com.belrevia.bto.lib.bluetooth.model.BluetoothDiscoveryStatus
import com.belrevia.bto.lib.bluetooth.state.BluetoothState
import com.belrevia.bto.lib.bluetooth.state.BluetoothStateReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.belrevia.bto.lib.bluetooth.model.BluetoothDevice as Device

@RunWith(RobolectricTestRunner::class)
class DiscoveryAndStateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Holds mixed types (statuses, devices, booleans, strings) so that one list records calls from
     * every listener kind.
     */
    private val events = mutableListOf<Any>()

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).apply(extras))
        // Without idling, the broadcast would still be queued when the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun discoveryReportsPairedStatusAndFoundDevices() {
        // The paired device has a name and is bonded, while the found device has neither.
        val paired = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(paired).setName("tooz-A")
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(paired))
        val found = adapter.getRemoteDevice("00:11:22:33:44:66")

        val discovery = BluetoothDiscoveryReceiver(app, adapter)
        // Bonded devices are reported with their name, their address and paired set to true.
        assertEquals(setOf(Device("tooz-A", "00:11:22:33:44:55", true)), discovery.getPairedDevices())
        val statusListener = object : BluetoothDiscovery.OnDiscoveryStatusChangedListener {
            override fun onDiscoveryStatusChanged(status: BluetoothDiscoveryStatus) { events += status }
        }
        discovery.addOnDiscoveryStatusChangedListener(statusListener)
        discovery.addOnDeviceDiscoveredListener(object : BluetoothDiscovery.OnDeviceDiscoveredListener {
            override fun onDeviceDiscovered(device: Device) { events += device }
        })

        // Sent before startDiscovery, so it must not reach the listeners.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED) // not registered yet
        discovery.startDiscovery()
        assertTrue(adapter.isDiscovering)
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        // The found device has no name, so it is expected as "Unknown" and not paired.
        send(BluetoothDevice.ACTION_FOUND) { putExtra(BluetoothDevice.EXTRA_DEVICE, found) }
        discovery.stopDiscovery()
        assertFalse(adapter.isDiscovering)
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Sent after the scan finished, so it must not reach the listeners.
        send(BluetoothDevice.ACTION_FOUND) { putExtra(BluetoothDevice.EXTRA_DEVICE, found) } // unregistered
        // Exactly three events: STARTED and the found device from inside the scan, then FINISHED.
        assertEquals(listOf(BluetoothDiscoveryStatus.DISCOVERY_STARTED, Device("Unknown", "00:11:22:33:44:66", false),
            BluetoothDiscoveryStatus.DISCOVERY_FINISHED), events)

        discovery.removeOnDiscoveryStatusChangedListener(statusListener)
        // Only the status listener was removed, and a STARTED event has no device, so the count
        // must stay 3.
        discovery.startDiscovery()
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        assertEquals(3, events.size)
    }

    @Test
    fun listenersMayLeaveOrRestartDiscoveryFromTheirCallbacks() {
        val discovery = BluetoothDiscoveryReceiver(app, adapter)
        discovery.addOnDiscoveryStatusChangedListener(object : BluetoothDiscovery.OnDiscoveryStatusChangedListener {
            override fun onDiscoveryStatusChanged(status: BluetoothDiscoveryStatus) {
                // Removed on its first call; the second listener must still get that same event.
                discovery.removeOnDiscoveryStatusChangedListener(this)
            }
        })
        discovery.addOnDiscoveryStatusChangedListener(object : BluetoothDiscovery.OnDiscoveryStatusChangedListener {
            override fun onDiscoveryStatusChanged(status: BluetoothDiscoveryStatus) {
                events += status
                // events.size is 2 at the first FINISHED, so discovery restarts once; the guard
                // stops it at the next FINISHED.
                if (status == BluetoothDiscoveryStatus.DISCOVERY_FINISHED && events.size < 3) discovery.startDiscovery()
            }
        })
        discovery.startDiscovery()
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Delivered only because the startDiscovery inside the callback took effect again.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED) // the session started from the callback
        assertEquals(listOf(BluetoothDiscoveryStatus.DISCOVERY_STARTED, BluetoothDiscoveryStatus.DISCOVERY_FINISHED,
            BluetoothDiscoveryStatus.DISCOVERY_STARTED), events)
    }

    @Test
    fun stateFollowsTheAdapterAndItsBroadcasts() {
        val state = BluetoothStateReceiver(app, adapter)
        // The shadowed adapter starts out disabled.
        assertFalse(state.isEnabled)
        // The setter switches the adapter itself, as the next line checks.
        state.isEnabled = true
        assertTrue(adapter.isEnabled)
        assertTrue(state.isEnabled)

        val listener = object : BluetoothState.OnStateChangedListener {
            override fun onStateChanged(isEnabled: Boolean) { events += isEnabled }
        }
        val second = object : BluetoothState.OnStateChangedListener {
            override fun onStateChanged(isEnabled: Boolean) { events += "second" }
        }
        state.addListener(listener)
        state.addListener(second)
        // STATE_ON reaches both listeners in the order they were added, as true and as "second".
        send(BluetoothAdapter.ACTION_STATE_CHANGED) { putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) }
        state.removeListener(second)
        // TURNING_OFF already counts as not enabled, so it is reported as false, to the first
        // listener only.
        send(BluetoothAdapter.ACTION_STATE_CHANGED) { putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF) }
        state.removeListener(listener)
        // With no listeners left, nothing more may be recorded.
        send(BluetoothAdapter.ACTION_STATE_CHANGED) { putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) }
        assertEquals(listOf(true, "second", false), events)
    }
}
