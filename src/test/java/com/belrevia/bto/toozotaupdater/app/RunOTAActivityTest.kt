/*
 * Drives RunOTAActivity end to end against registered glasses: connecting, the device check,
 * flashing the three stages, and the hidden force and version controls. Device work runs on
 * BluetoothConnection threads. waitFor therefore alternates 100 ms of main-looper time with short
 * real sleeps until a condition on the screen holds. check() waits for the run button to come back
 * and flash() waits for the final verdict in the log. Most tests go open, check, tap, flash in
 * that order, then read the log, the button label, the status text and what the glasses recorded.
 */
package com.belrevia.bto.toozotaupdater.app

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import com.belrevia.bto.glasses.Glasses
import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.toozotaupdater.AppConstants
import com.belrevia.toozotaupdater.R
import com.belrevia.bto.toozotaupdater.service.BluetoothConnection
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RunOTAActivityTest {
    // The lightning (type 1) flash files in the assets
    private val lightning = listOf("2022.02.11.11b004", "2022.05.23.11f005", "2022.08.30.11c006")
    /**
     * Older than every lightning file, so any stage reporting it counts as out of date.
     */
    private val old = "2020.01.01.000000"

    /**
     * Every test starts with Bluetooth on; one test turns it off partway through.
     */
    @Before
    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    /**
     * Registers glasses that report the given blVersion, stmVersion and btVersion; any version not
     * passed is old.
     */
    private fun glasses(bl: String = old, stm: String = old, bt: String = old) =
        Glasses().apply { blVersion = bl; stmVersion = stm; btVersion = bt }.register()

    /**
     * Starts the activity with the two extras it reads, the display name and the BluetoothDevice.
     * setup() brings it to resumed, and connecting starts from there.
     */
    private fun start(glasses: Glasses) = Robolectric.buildActivity(RunOTAActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RunOTAActivity::class.java)
            .putExtra(AppConstants.DEVICE_NAME_EXTRA_MESSAGE, glasses.name)
            .putExtra(AppConstants.BLUETOOTH_DEVICE_EXTRA_MESSAGE, glasses.device)).setup()

    private fun open(glasses: Glasses): RunOTAActivity = start(glasses).get()

    /**
     * Waits until a BluetoothConnection thread exists, then interrupts every one of them.
     */
    private fun giveUpConnecting() {
        waitFor { Thread.getAllStackTraces().keys.any { it is BluetoothConnection } }
        // Interrupting the retry wait gives up at once, as the last retry would
        Thread.getAllStackTraces().keys.filterIsInstance<BluetoothConnection>().forEach { it.interrupt() }
    }

    /**
     * Polls the condition for up to the given seconds of real time; the default is 30. Each round
     * advances the main looper by 100 ms so posted and delayed UI work runs, then sleeps 2 ms so
     * background threads can progress. Past the deadline, check throws IllegalStateException with
     * "Timed out".
     */
    private fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    /**
     * Shortcuts for the log text, the run button, the hidden button and the connection status.
     */
    private val RunOTAActivity.log get() = findViewById<TextView>(R.id.communication_data).text.toString()
    private val RunOTAActivity.run get() = findViewById<Button>(R.id.btn_run_ota)
    private val RunOTAActivity.hidden get() = findViewById<Button>(R.id.btn_flash_anyway)
    private val RunOTAActivity.status get() = findViewById<TextView>(R.id.connected_status).text.toString()

    /**
     * Waits until the run button is enabled again. The tests treat that as the end of a check or
     * of a failed connection.
     */
    private fun RunOTAActivity.check(): RunOTAActivity = apply { waitFor { run.isEnabled } }

    /**
     * Allows up to 90 s because a full flash takes longer. Either verdict ends the wait, so a
     * failure is asserted instead of timing out.
     */
    private fun RunOTAActivity.flash(): RunOTAActivity = apply {
        waitFor(90) { log.contains("Operation OK") || log.contains("Operation failed") }
    }

    /**
     * Returns the message of the most recently shown AlertDialog.
     */
    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun checkReadsTheDeviceAndOffersFlashing() {
        val glasses = glasses()
        val activity = open(glasses).check()

        assertEquals("tooz-Glasses\n00:11:22:33:44:55", activity.findViewById<TextView>(R.id.device_name).text)
        assertEquals("Flash device", activity.run.text)
        assertEquals(View.VISIBLE, activity.findViewById<CheckBox>(R.id.checkbox_do_full_flash).visibility)
        // Type and battery are read from the device and written to the log.
        assertTrue(activity.log, activity.log.contains("Device type 1, battery 80%"))
        assertTrue(activity.log, activity.log.endsWith("The device needs flashing"))
        val ack = BluetoothMessageType.ACK.code
        // Leaving out ACKs, the glasses must receive exactly these four request types, in this
        // order.
        assertEquals(listOf<Byte>(0x40, BluetoothMessageType.STATUS_REQ.code, 0x52, 0x40), glasses.requests.filter { it != ack })
        // The connection is closed once the check is over.
        assertEquals("Disconnected", activity.status)
    }

    @Test
    fun lowBatteryWarnsAndOffersNoFlashing() {
        // A battery of 29 is one below the 30% minimum the dialog names. So the button offers
        // Reconnect and the full-flash box is hidden.
        val activity = open(glasses().apply { battery = 29 }).check()
        assertEquals("Reconnect", activity.run.text)
        assertTrue(dialogText().startsWith("The battery is at 29%. Flashing needs at least 30%"))
        assertEquals(View.GONE, activity.findViewById<CheckBox>(R.id.checkbox_do_full_flash).visibility)
    }

    @Test
    fun failedConnectionOffersReconnect() {
        val activity = open(Glasses().apply { silent = true }) // never registered: out of reach
        // Ends the connection attempts at once, so the failure shows without waiting out every
        // retry.
        giveUpConnecting()
        activity.check()
        assertEquals("Connection failed", activity.status)
        assertEquals("Reconnect", activity.run.text)
        assertTrue(activity.log.endsWith("FAILED"))

        // With Bluetooth off no socket can be made at all
        glasses()
        // Bluetooth is turned off after the reachable glasses are registered, so the retry ends in
        // the same failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        activity.run.performClick()
        giveUpConnecting()
        activity.check()
        assertEquals("Connection failed", activity.status)
    }

    @Test
    fun unreadableDeviceInfoFailsTheCheck() {
        // With deviceType null the device info cannot be read, so the check ends in Operation
        // failed instead of a verdict.
        val activity = open(glasses().apply { deviceType = null }).check()
        assertTrue(activity.log, activity.log.endsWith("Operation failed"))
        assertEquals("Reconnect", activity.run.text)
    }

    @Test
    fun flashesAllThreeStagesThenFindsTheDeviceUpToDate() {
        val glasses = glasses()
        val activity = open(glasses).check()
        // On an all-old device, Flash device runs every stage.
        activity.run.performClick()
        activity.flash()

        assertTrue(activity.log, activity.log.endsWith("Operation OK"))
        // Each stage now reports the newest lightning version, in blVersion, stmVersion, btVersion
        // order.
        assertEquals(lightning, listOf(glasses.blVersion, glasses.stmVersion, glasses.btVersion))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertTrue(activity.log.contains("BT upload 100 %"))

        // Tapping again reconnects and checks again. The new versions make the device up to date.
        activity.run.performClick()
        activity.check()
        assertTrue(activity.log, activity.log.endsWith("The device is up to date"))
        assertEquals("Flash device", activity.run.text)
    }

    @Test
    fun onlyNewerFilesAreFlashedUnlessFlashAllIsTicked() {
        // blVersion and btVersion are already current and only stmVersion is old, so two stages
        // are skipped.
        val glasses = glasses(bl = lightning[0], bt = lightning[2])
        val activity = open(glasses).check()
        activity.run.performClick()
        activity.flash()
        assertTrue(activity.log, activity.log.endsWith("Operation OK"))
        assertEquals(2, Regex("Skipped").findAll(activity.log).count())
        // The glasses' request log and GATT list show what ran. 0x41 is sent, but 0x60 and a GATT
        // connection appear only once every stage is forced, as the second run shows.
        assertTrue(glasses.requests.contains(0x41))
        assertFalse(glasses.requests.contains(0x60))
        assertTrue(shadowOf(glasses.device).bluetoothGatts.isEmpty())

        activity.run.performClick()
        activity.check()
        // Ticking the box flashes all stages whatever the versions.
        activity.findViewById<CheckBox>(R.id.checkbox_do_full_flash).isChecked = true
        activity.run.performClick()
        activity.flash()
        assertFalse(activity.log, activity.log.contains("Skipped"))
        assertTrue(glasses.requests.contains(0x60))
        assertTrue(shadowOf(glasses.device).bluetoothGatts.isNotEmpty())
    }

    @Test
    fun aFailedWriteResponseEndsTheRunAsFailed() {
        val activity = open(glasses()).check()
        // A response with type byte 0xE0, no JSON and a one-byte payload of 4. It is posted
        // straight to the activity's handler as if the device had sent it, and the log is expected
        // to quote the 4 as the reason.
        val response = BluetoothMessage.createGenericMessage(0xE0.toByte(), byteArrayOf(), byteArrayOf(4))
        activity.mBTHandler.obtainMessage(0, response).sendToTarget()
        waitFor { activity.log.contains("Operation failed") }
        assertTrue(activity.log, activity.log.contains("Flashing failed, reason 4"))
        assertEquals("Reconnect", activity.run.text)
    }

    @Test
    fun btFlashingNeedsFileConnectionAndLoaderModeAndRefreshesTheWait() {
        val glasses = glasses()
        val activity = open(glasses).check()
        val results = mutableListOf<Any>()
        // A separate DoFlashing that shares the activity's log. Its handler is replaced so every
        // result it posts lands in results.
        val flashing = DoFlashing(activity, activity.mShowLogData)
        flashing.mBTHandler = Handler(Looper.getMainLooper()) { results += it.obj; true }

        // flashFile needs a successful getFileInfo for the same index first. Index 0 fails because
        // its lookup failed, index 1 because no lookup was made, and index 2 starts.
        assertFalse(flashing.getFileInfo("-stm32h7-bootloader.ota.bin", 0))
        assertFalse(flashing.flashFile(null, 0, glasses.device))
        assertTrue(flashing.getFileInfo(RunOTAActivity.LIGHTNING_BT_FILENAME, 2))
        assertFalse(flashing.flashFile(null, 1, glasses.device))
        assertTrue(flashing.flashFile(null, 2, glasses.device)) // the glasses still run the app
        waitFor { results.isNotEmpty() }
        // The run ends in BT_FLASHING_FAILED, the log names upgrade command 1 with status 2, and
        // btVersion is unchanged.
        assertEquals(listOf<Any>(AppConstants.BT_FLASHING_FAILED), results)
        assertTrue(activity.log, activity.log.endsWith("BT upgrade command 1 failed, status 2"))
        assertEquals(old, glasses.btVersion)

        // With loader set, the same call runs to the end and installs the newest BT file.
        glasses.loader = true
        results.clear()
        assertTrue(flashing.flashFile(null, 2, glasses.device))
        // Skips past the refresh messages to the final result.
        waitFor { results.isNotEmpty() && results.last() != AppConstants.BT_FLASHING_TIMEOUT_REFRESH }
        assertEquals(AppConstants.BT_FLASHING_OK, results.last())
        // Progress restarts the wait: 407 bytes go out in four chunks of at most 128
        assertEquals(4, results.count { it == AppConstants.BT_FLASHING_TIMEOUT_REFRESH })
        assertEquals(lightning[2], glasses.btVersion)
    }

    @Test
    fun fourQuickTapsAfterAFailedCheckForceAllStages() {
        // All versions are current and the battery is at 10, so the check fails and normal
        // flashing is not offered.
        val glasses = glasses(lightning[0], lightning[1], lightning[2]).apply { battery = 10 }
        val activity = open(glasses).check()
        // Three taps, then a pause measured by a real sleep rather than by the looper clock.
        repeat(3) { activity.hidden.performClick() }
        Thread.sleep(350)
        activity.hidden.performClick() // too slow: counting starts again
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("forceDialogFragment"))
        // The late tap started a new count, so with these three it makes four quick taps and opens
        // the force dialog.
        repeat(3) { activity.hidden.performClick() }
        shadowOf(Looper.getMainLooper()).idle()

        val force = activity.supportFragmentManager.findFragmentByTag("forceDialogFragment") as ForceDialog
        // Choosing type 1 asks for confirmation before flashing everything.
        force.requireView().findViewById<Button>(R.id.type1Button).performClick()
        assertEquals("Flash all files for device type 1, without version checks?", dialogText())
        // Confirming flashes all stages with no skips, including 0x60 and a GATT connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.flash()
        assertTrue(activity.log, activity.log.endsWith("Operation OK"))
        assertFalse(activity.log.contains("Skipped"))
        assertTrue(glasses.requests.containsAll(listOf<Byte>(0x60, 0x41)))
        assertTrue(shadowOf(glasses.device).bluetoothGatts.isNotEmpty())
    }

    @Test
    fun holdingTheHiddenButtonShowsAllVersions() {
        val activity = open(glasses()).check()
        // Raw down and up events; the hold is timed in looper time.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)
        activity.hidden.dispatchTouchEvent(down)
        // Held for 2.9 s and released, which is too short, so no dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        activity.hidden.dispatchTouchEvent(up)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.hidden.dispatchTouchEvent(down)
        // Held for the full 3 s: the phone vibrates for 100 ms and a dialog lists the versions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val vibrator = activity.getSystemService(VibratorManager::class.java).defaultVibrator
        assertEquals(100L, shadowOf(vibrator).milliseconds)
        val text = dialogText()
        // Two versions outside the lightning list must appear too, so the dialog is not limited to
        // the connected type's files.
        for (version in lightning + listOf("2021.03.08.e1b001", "2023.07.05.e2c009")) {
            assertTrue(text, text.contains(version))
        }
        // The connected device's own versions follow, starting with its BL version.
        assertTrue(text, text.contains("Connected device (type 1)\n BL $old"))
    }

    @Test
    fun anUnansweredStepTimesOutAndFails() {
        // silent glasses can be connected to but never answer.
        val activity = open(glasses().apply { silent = true })
        // Longer than the 30 s default, because the unanswered step has to time out first.
        waitFor(45) { activity.run.isEnabled }
        assertTrue(activity.log, activity.log.contains("Timeout: the device did not answer"))
        assertTrue(activity.log, activity.log.endsWith("Operation failed"))
        assertEquals("Disconnected", activity.status)
        assertEquals("Reconnect", activity.run.text)
    }

    @Test
    fun leavingDropsTheConnection() {
        val activity = open(glasses().apply { silent = true })
        waitFor { activity.status == "Connected" }
        // The back press disconnects at once and finishes, and the connection thread must then
        // end.
        activity.onBackPressed()
        assertEquals("Disconnected", activity.status)
        assertTrue(activity.isFinishing)
        waitFor { Thread.getAllStackTraces().keys.none { it is BluetoothConnection && it.isAlive } }

        // Destroyed without a back press, as on a configuration change
        val controller = start(glasses().apply { silent = true })
        waitFor { controller.get().status == "Connected" }
        // Destroying without a back press must end the connection thread as well.
        controller.pause().stop().destroy()
        waitFor { Thread.getAllStackTraces().keys.none { it is BluetoothConnection && it.isAlive } }
    }
}
