/*
 * Runs a firmware update over Bluetooth for the device handed in through the intent extras,
 * writing bootloader, main firmware and Bluetooth firmware images bundled as assets. Each phase is
 * a list of step codes in mRunQueue: runStep starts the head step and arms a wait timer, replies
 * reaching mBTHandler on the main looper call runNextStep, and an empty queue lands in
 * handleEmptyQueue. A first connection phase reads mode, battery and device JSON and compares the
 * reported versions with those embedded in the assets; the run button then chains the BL, STM and
 * BT stages. mStateOk, written from UI, timer and worker threads, decides whether the chain goes
 * on or stops in IDLE.
 */
package com.belrevia.bto.toozotaupdater.app

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.belrevia.bto.lib.protocol.message.BluetoothMessage
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType
import com.belrevia.bto.lib.protocol.message.MessageDataConverter
import com.belrevia.bto.lib.protocol.message.data.AckData
import com.belrevia.bto.lib.protocol.message.data.StatusData
import com.belrevia.toozotaupdater.R
import com.belrevia.bto.toozotaupdater.AppConstants
import com.belrevia.bto.toozotaupdater.service.BluetoothConnection

import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Also implements ForceDialog.ResultListener, so the hidden force dialog can hand back a device
 * type and start a forced update through result.
 */
class RunOTAActivity : AppCompatActivity(), ForceDialog.ResultListener {

    companion object {

        /**
         * mAppState moves from INITIAL_INFO through FLASH_BL, FLASH_STM and FLASH_BT, and back to
         * IDLE. handleEmptyQueue reads it to pick the next stage, and setButtonAndCheckbox reads
         * it to pick the button text.
         */
        enum class AppState {
            INITIAL_INFO, FLASH_BL, FLASH_STM, FLASH_BT, IDLE
        }

        /**
         * Largest gap between clicks that QuadClickListener still counts as one series; a slower
         * click starts a new count.
         */
        private const val QUAD_CLICK_TIME_DELTA: Long = 300 // time delta is 300 ms
        /**
         * How long btn_flash_anyway must be held before the version dialog opens.
         */
        private const val LONG_PRESS_TIME = 3000L // 3 s

        // Number of flash file types flashed in sequence (for progress bar)
        const val AMOUNT_OF_FLASH_FILES = 3

        /**
         * Battery percentage from the STATUS reply below which the first phase stops and shows a
         * warning; exactly 30 passes.
         */
        const val MINIMUM_ALLOWED_BATTERY_LEVEL = 30
        /**
         * Pause that runNextStep waits before starting the following queue step.
         */
        const val DEFAULT_STEP_DELAY = 2000L // 2 s
        /**
         * Wait-timer limit for the three file-writing steps. Every other step except CONNECT gets
         * DEFAULT_WAIT_TIMEOUT.
         */
        const val FLASHING_WAIT_TIMEOUT = 60000L // 60 s
        const val DEFAULT_WAIT_TIMEOUT = 30000L // 30 s

        /**
         * Flash file prefixes and names
         */
        const val LIGHTNING_PREFIX = "lightning-"
        /**
         * A prefix is joined to BL_FILENAME or FW_FILENAME to form the asset name, e.g. "elton-" +
         * FW_FILENAME gives "elton-stm32h7-firmware.ota.bin". The Bluetooth images below use their
         * own full names.
         */
        const val ELTON_PREFIX = "elton-"
        const val EDDIE_PREFIX = "eddie-"
        const val BL_FILENAME = "stm32h7-bootloader.ota.bin"
        const val FW_FILENAME = "stm32h7-firmware.ota.bin"

        // Lightning BT flash filename
        const val LIGHTNING_BT_FILENAME = "ble_btc_uart_CYW920721B2EVK-02.ota.bin"

        // Eddie BT flash filename
        const val EDDIE_BT_FILENAME = "ble_btc_uart-CYW920719Q40EVB_01-rom-ram-Wiced-release.ota.bin"

        // Elton BT flash filename
        const val ELTON_BT_FILENAME = "elton-bt-firmware.ota.bin"

        /**
         * Json keys in our DeviceInfo Response message
         */
        const val DEVICE_TYPE = "devicetype"
        /**
         * Keys read by handleDeviceInfoResponse; the values may arrive as JSON numbers or strings,
         * and getJsonValue turns both into text.
         */
        const val BL_FIRMWARE = "blfirmware"
        const val STM_FIRMWARE = "stmfirmware"
        const val BT_FIRMWARE = "btfirmware"

        /**
         * Actual device type as reported by BL
         */
        const val DEVICE_TYPE_EDDIE     = 0
        /**
         * Values of the devicetype JSON field, which also select the asset file set. UNKNOWN is
         * only the local starting value before a reply has been parsed.
         */
        const val DEVICE_TYPE_LIGHTNING = 1
        const val DEVICE_TYPE_ELTON     = 2
        const val DEVICE_TYPE_UNKNOWN   = -1

        /**
         * Flash file types
         */
        const val FLASH_FILE_TYPE_BL = 0
        /**
         * Indices into mCurrentFileVersions and mNeedFlashingArray. The same numbers are passed as
         * the mode byte to runCheckThread and DoFlashing.
         */
        const val FLASH_FILE_TYPE_FW = 1
        const val FLASH_FILE_TYPE_BT = 2
    }

    /**
     * Set from the device JSON or from the force dialog. While it is UNKNOWN, the flash methods
     * build asset names from "-".
     */
    private var mDeviceType = DEVICE_TYPE_UNKNOWN
    /**
     * Version strings reported by the device, indexed by FLASH_FILE_TYPE_*, and null until a
     * device-info reply has been parsed. setupAndRunConnectionQueue does not clear them, so the
     * version dialog can show values from an earlier run.
     */
    private val mCurrentFileVersions = arrayOfNulls<String>(AMOUNT_OF_FLASH_FILES)
    /**
     * One flag per file type, true when the asset file is newer than the device's version.
     * getVersionInfo fills it, and checkAndSkipIfNeeded reads it to decide whether to skip a
     * stage.
     */
    private val mNeedFlashingArray  = Array(AMOUNT_OF_FLASH_FILES) { false }
    /**
     * True when any entry of mNeedFlashingArray was set; it is only used for the message at the
     * end of the first phase.
     */
    private var mNeedFlashing = false
    /**
     * Progress-bar increment added for each finished step of a stage, computed when the stage's
     * queue is built.
     */
    private var mSubStep = 0
    /**
     * Set only by setupAndRunBLQueue, and kept for the STM and BT stages of the same run.
     */
    private var mForcingUpdate = false  // skip version file checks

    private lateinit var mScrollView: ScrollView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mFlashAllCheckbox: CheckBox
    private lateinit var mRunOTAButton: Button
    private lateinit var mDoFlashing: DoFlashing
    private lateinit var mWaitIndicator: ProgressBar
    internal lateinit var mShowLogData: ShowLogData

    /**
     * Queue of step codes whose head is the running step. Any failure clears it, so the next
     * runNextStep finds it empty and goes to handleEmptyQueue.
     */
    internal val mRunQueue = arrayListOf<Byte>()
    internal var mAppState = AppState.IDLE
    /**
     * Outcome of the current phase. A failing step, a timeout or an unreadable reply sets it
     * false, and handleEmptyQueue then stops in IDLE instead of chaining. It is also written from
     * the timer thread and from worker threads.
     */
    internal var mStateOk = true
    /**
     * Battery level from the last STATUS reply. It stays 0 until one arrives, which is below
     * MINIMUM_ALLOWED_BATTERY_LEVEL.
     */
    internal var mBatteryLevel = 0
    /**
     * True when no step is waiting. The timer task checks it before reporting a timeout, so
     * runNextStep setting it true silences a pending timer.
     */
    private var mStopWaiting = true

    /**
     * A daemon timer, so a pending timeout does not keep the process alive. startWaiting replaces
     * it, because a cancelled Timer cannot schedule again.
     */
    private var mWaitTimer = Timer("mWaitTimer", true)

    /**
     * Null means not connected: connectToDevice creates a connection only when this is null, and
     * clearBluetoothConnection sets it back to null.
     */
    private var mBluetoothConnection: BluetoothConnection? = null
    private var mBluetoothDevice: BluetoothDevice? = null
    /**
     * Main-looper handler that receives both connection events (String objects) and device
     * messages (BluetoothMessage objects). It is assigned only when the intent has extras.
     */
    lateinit var mBTHandler: Handler


    /**
     * Counts clicks that come closer together than QUAD_CLICK_TIME_DELTA and calls onQuadClick on
     * the fourth. Its counters live in the listener instance.
     */
    abstract class QuadClickListener : View.OnClickListener {
        private var clickCount: Long = 0
        private var lastClickTime: Long = 0

        override fun onClick(v: View) {
            val clickTime = System.currentTimeMillis()
            // The very first click (lastClickTime 0) goes to the counting branch. Example: four
            // clicks 100 ms apart fire onQuadClick on the fourth; a click 400 ms after the
            // previous one sets the count to 1 and starts a new series.
            if (clickTime - lastClickTime >= QUAD_CLICK_TIME_DELTA && lastClickTime != 0L) {
                clickCount = 1 // Too slow: restart counting
            }
            else {
                clickCount++
                if (clickCount >= 4) {
                    onQuadClick(v)
                    // Reset after firing, so a fifth quick click starts a new series of four.
                    clickCount = 0
                }
            }
            // Stored on every click, including the one that fired and the one that restarted the
            // count.
            lastClickTime = clickTime
        }

        abstract fun onQuadClick(v: View)
    }

    /**
     * Sets up views and helpers, then starts the first phase at once, without waiting for a button
     * press.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_run_ota)
        Timber.tag(javaClass.simpleName)

        // Keeps the screen on while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mWaitIndicator = findViewById(R.id.progress_ongoing)
        mWaitIndicator.visibility = View.GONE

        mAppState = AppState.IDLE
        mStateOk  = true

        mRunOTAButton = findViewById(R.id.btn_run_ota)
        mFlashAllCheckbox = findViewById(R.id.checkbox_do_full_flash)
        mProgressBar = findViewById(R.id.progress_bar)
        // The button stays disabled until the first phase ends or the connection fails;
        // setRunButton then enables it.
        setRunButton(R.string.text_reconnect, false)

        mScrollView = findViewById(R.id.data_scroller)
        mShowLogData = ShowLogData(mScrollView, this)
        mDoFlashing = DoFlashing(this, mShowLogData)

        // Order matters here: setupHandler must assign mBTHandler before
        // setupAndRunConnectionQueue reaches connectToDevice, which passes the handler to the new
        // BluetoothConnection.
        setupFlashAnywayListener()
        setupHandler(intent.extras)
        setupRunButtonListener()

        setupAndRunConnectionQueue()
    }

    /**
     * This is for showing each FlashingFile versions.
     *
     * @param deviceType
     * @param fileType
     * @return version or "-" if not found
     */
    private fun getFlashFileVersion(deviceType: Int, fileType: Int) : String {

        // Maps a device type and a file type to an asset name and reads the version embedded in
        // that file. Unknown combinations and unreadable files both give "-". The result feeds
        // both the version dialog and the need-to-flash comparison in getVersionInfo.
        return when (fileType) { // select by fileType

            FLASH_FILE_TYPE_BL -> {
                when (deviceType) { // select by deviceType
                    DEVICE_TYPE_EDDIE     -> getVersionNumber("${EDDIE_PREFIX}${BL_FILENAME}")
                    DEVICE_TYPE_LIGHTNING -> getVersionNumber("${LIGHTNING_PREFIX}${BL_FILENAME}")
                    DEVICE_TYPE_ELTON     -> getVersionNumber("${ELTON_PREFIX}${BL_FILENAME}")
                    else -> "-" // not known yet!
                }
            }

            FLASH_FILE_TYPE_FW -> {
                when (deviceType) { // select by deviceType
                    DEVICE_TYPE_EDDIE     -> getVersionNumber("${EDDIE_PREFIX}${FW_FILENAME}")
                    DEVICE_TYPE_LIGHTNING -> getVersionNumber("${LIGHTNING_PREFIX}${FW_FILENAME}")
                    DEVICE_TYPE_ELTON     -> getVersionNumber("${ELTON_PREFIX}${FW_FILENAME}")
                    else -> "-" // not known yet!
                }
            }

            // Bluetooth images carry no device prefix; each device has its own full file name.
            FLASH_FILE_TYPE_BT -> {
                when (deviceType) { // select by deviceType
                    DEVICE_TYPE_EDDIE     -> getVersionNumber(EDDIE_BT_FILENAME)
                    DEVICE_TYPE_LIGHTNING -> getVersionNumber(LIGHTNING_BT_FILENAME)
                    DEVICE_TYPE_ELTON     -> getVersionNumber(ELTON_BT_FILENAME)
                    else -> "-" // not known yet!
                }
            }

            else -> "-" // not known yet!
        }

    }

    /**
     * Any Exception while opening or scanning the asset is logged and turned into "-".
     */
    private fun getVersionNumber(filename: String) : String {
        return try {
            // use closes the stream after the scan, also when the scan throws.
            assets.open(filename).use { findVersionString(it) }

        } catch (e: Exception) {
            Timber.e("Reading flash file failed: %s", e.toString())
            "-"
        }
    }

    /**
     * Find version string (like "yyyy.mm.dd.xxxxxx", terminated by a zero byte) from flash file.
     *
     * @param ins input stream
     *
     */

    private fun findVersionString(ins: InputStream): String {
        // The whole asset is read into memory before the search starts.
        val input = ins.readBytes()

        var previous = 0
        // A candidate is found by its first three characters, and findRestOfVersionPattern then
        // checks the rest of it.
        val target = byteArrayOf(0x32, 0x30, 0x32) // "202"

        // After each rejected candidate the search restarts one byte past it. When findFirst
        // returns -1 the loop ends and the method returns "-".
        do {
            val versionIndex = input.findFirst(target, previous)

            if (versionIndex >= 0)
            {
                val result = findRestOfVersionPattern(input, versionIndex)

                if (result != null) {
                    return result
                }
            }

            // Example: a rejected "202" at index 40 makes the next search start at 41. When
            // versionIndex is -1 this sets previous to 0, but the loop condition exits before that
            // value is used.
            previous = versionIndex + 1

        } while (versionIndex >= 0)

        return "-"
    }

    /**
     * Checks the 18 bytes from versionIndex against the layout yyyy.mm.dd.xxxxxx followed by a
     * zero byte, with dots at offsets 4, 7 and 10 and the zero at 17. It returns the 17 text
     * characters, or null when a check fails. Offsets past the array end throw, and non-digit
     * year, month or day text throws from toInt. Both reach the catch in getVersionNumber, which
     * ends the whole search with "-".
     */
    private fun findRestOfVersionPattern(input: ByteArray, versionIndex: Int): String? {

        if (input[versionIndex + 4] != 0x2E.toByte()) return null   // '.'
        if (input[versionIndex + 7] != 0x2E.toByte()) return null
        if (input[versionIndex + 10] != 0x2E.toByte()) return null
        if (input[versionIndex + 17] != 0x00.toByte()) return null

        val year  = String(input.copyOfRange(versionIndex, versionIndex + 4), Charsets.UTF_8).toInt()

        if (year in 2020..2029)
        {
            val month = String(input.copyOfRange(versionIndex+5, versionIndex + 7), Charsets.UTF_8).toInt()

            // Month and day are only range-checked, not checked against each other, so
            // "2023.02.31" passes.
            if (month in 1..12)
            {
                val day = String(input.copyOfRange(versionIndex+8, versionIndex + 10), Charsets.UTF_8).toInt()

                if (day in 1..31)
                {
                    // The six characters after the last '.' must be a hex string.
                    if (!"-?[0-9a-fA-F]+".toRegex().matches(String(input.copyOfRange(versionIndex+11, versionIndex + 17), Charsets.UTF_8)))
                    {
                        return null   // hex string?
                    }

                    // Example: the bytes "2024.03.15.a1b2c3" followed by a zero return
                    // "2024.03.15.a1b2c3"; the terminating zero is not part of the result.
                    return String(input.copyOfRange(versionIndex, versionIndex + 17), Charsets.UTF_8)
                }
            }
        }

        return null
    }

    /**
     * Get the first index of given subarray or -1 if not found.
     * @param startFrom index to start searching from.
     */
    private fun ByteArray.findFirst(sequence: ByteArray, startFrom: Int = 0): Int {
        // Returns the index where sequence starts at or after startFrom, or -1. A startFrom at or
        // past the end also gives -1, because the loop does not run.
        if (sequence.isEmpty()) {
            throw IllegalArgumentException("non-empty byte sequence is required")
        }
        if (startFrom < 0) {
            throw IllegalArgumentException("startFrom must be non-negative")
        }

        // matchFrom is where the current partial match began, and matchWindow is how many bytes of
        // sequence have matched so far.
        var matchFrom = startFrom
        var matchWindow = 0
        // After a mismatch the current byte is checked again as a new start, so in data like
        // "22023" the match starts at the second '2'. That is enough for the target "202" in this
        // file; longer overlapping prefixes of other sequences could still be skipped.
        for (windowStart in startFrom..this.size - 1) {
            if (this[windowStart] == sequence[matchWindow]) {
                if (matchWindow == 0) {
                    matchFrom = windowStart
                }

                if (matchWindow + 1 == sequence.size) {
                    return matchFrom
                }

                ++matchWindow
            } else {
                matchWindow = 0
                if (this[windowStart] == sequence[0]) {
                    matchFrom = windowStart
                    matchWindow = 1
                }
            }
        }

        return -1
    }

    /**
     * Hidden button (behind flash button) to force flashing even wrong device/version/battery
     * Also dump versions
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupFlashAnywayListener() {

        // Four quick clicks open the force dialog, but only after a phase has ended in failure
        // (empty queue and mStateOk false). That includes the low-battery stop in
        // setButtonAndCheckbox.
        findViewById<Button>(R.id.btn_flash_anyway).setOnClickListener(object: QuadClickListener() {
            override fun onQuadClick(v: View) {
                if (mRunQueue.isEmpty() && !mStateOk) {
                    val frag = ForceDialog()
                    frag.show(supportFragmentManager, "forceDialogFragment")
                }
            }
        })

        // The same button also gets a touch listener. That listener forwards ACTION_UP as
        // performClick, so the quad-click counting above still receives taps.
        setOnVeryLongClickListener(findViewById<Button>(R.id.btn_flash_anyway)) {
            showVersionDialog()
        }
    }

    @SuppressLint("InflateParams")
    private fun showVersionDialog() {

        // Versions of all nine bundled images, read from the assets each time the dialog opens.
        val eddieBL = getFlashFileVersion(DEVICE_TYPE_EDDIE, FLASH_FILE_TYPE_BL)
        val eddieFW = getFlashFileVersion(DEVICE_TYPE_EDDIE, FLASH_FILE_TYPE_FW)
        val eddieBT = getFlashFileVersion(DEVICE_TYPE_EDDIE, FLASH_FILE_TYPE_BT)

        val lightningBL = getFlashFileVersion(DEVICE_TYPE_LIGHTNING, FLASH_FILE_TYPE_BL)
        val lightningFW = getFlashFileVersion(DEVICE_TYPE_LIGHTNING, FLASH_FILE_TYPE_FW)
        val lightningBT = getFlashFileVersion(DEVICE_TYPE_LIGHTNING, FLASH_FILE_TYPE_BT)

        val eltonBL = getFlashFileVersion(DEVICE_TYPE_ELTON, FLASH_FILE_TYPE_BL)
        val eltonFW = getFlashFileVersion(DEVICE_TYPE_ELTON, FLASH_FILE_TYPE_FW)
        val eltonBT = getFlashFileVersion(DEVICE_TYPE_ELTON, FLASH_FILE_TYPE_BT)

        // Values reported by the connected device, shown as "-" before any device info has been
        // parsed.
        val deviceType = if (mDeviceType == DEVICE_TYPE_UNKNOWN) "-" else mDeviceType
        val bl = mCurrentFileVersions[FLASH_FILE_TYPE_BL] ?: "-"
        val stm = mCurrentFileVersions[FLASH_FILE_TYPE_FW] ?: "-"
        val bt = mCurrentFileVersions[FLASH_FILE_TYPE_BT] ?: "-"


        // The format string receives thirteen arguments in this order: nine asset versions, then
        // the device type, then the device's BL, STM and BT versions.
        AlertDialog.Builder(this)
            .setTitle(R.string.text_app_versions)
            .setMessage( getString(R.string.text_app_versions_text,
                eddieBL, eddieFW, eddieBT,
                lightningBL, lightningFW, lightningBT,
                eltonBL, eltonFW, eltonBT,
                deviceType, bl, stm, bt))
            .setNegativeButton(android.R.string.ok) { _, _ -> }
            .create()
            .apply {
                show()
            }

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setOnVeryLongClickListener(view: View, listener : () -> Unit) {

        // Holding the button for LONG_PRESS_TIME fires the listener after a short vibration, and
        // lifting it earlier removes the pending callback. Because every event is consumed by
        // returning true, clicks reach the view only through the performClick call.
        view.setOnTouchListener(object: View.OnTouchListener {
            private val handler = Handler(Looper.getMainLooper())

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                when (event?.action) {

                    MotionEvent.ACTION_DOWN -> {

                        // The delayed task runs on the main looper, so the listener may touch
                        // views.
                        handler.postDelayed({

                            // VibratorManager exists from API S; older versions use the
                            // VIBRATOR_SERVICE vibrator.
                            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                                vibratorManager.defaultVibrator
                            }
                            else {
                                view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // A 100 ms one-shot at amplitude 10 on the 1..255 scale. Before
                                // API O only a duration can be given.
                                vibrator.vibrate(VibrationEffect.createOneShot(100L, 10))
                            }
                            else {
                                @Suppress("DEPRECATION")
                                vibrator.vibrate(100L)
                            }

                            listener()

                        }, LONG_PRESS_TIME)
                    }

                    MotionEvent.ACTION_UP -> {
                        v?.performClick()
                        // A null token removes every pending callback of this handler, and the
                        // long-press task is the only one it posts.
                        handler.removeCallbacksAndMessages(null)
                    }
                }
                return true
            }
        })
    }

    /**
     * Shows the measured battery level and the required minimum. It only informs;
     * setButtonAndCheckbox makes the state change.
     */
    private fun showBatteryWarningDialog() {

        val info = getString(R.string.text_battery_low_text,
            mBatteryLevel, MINIMUM_ALLOWED_BATTERY_LEVEL)

        AlertDialog.Builder(this)
            .setTitle(R.string.text_battery_low)
            .setMessage( info )
            .setNegativeButton(android.R.string.ok) { _, _ -> }
            .create()
            .apply {
                show()
            }
    }

    /**
     * First phase: queries mode, battery and device info, then returns the device to app mode and
     * drops the link. It resets the per-run results first, but not mCurrentFileVersions or
     * mForcingUpdate.
     */
    private fun setupAndRunConnectionQueue() {
        mAppState           = AppState.INITIAL_INFO
        mStateOk            = true
        mShowLogData.clearStatusWindow()
        // getVersionInfo recomputes the need flags from scratch during this phase.
        for (index in mNeedFlashingArray.indices) mNeedFlashingArray[index] = false
        mNeedFlashing       = false
        mProgressBar.visibility = View.GONE
        // With a zero step size, runNextStep adds nothing to the bar, which is hidden in this
        // phase anyway.
        mSubStep            = 0
        mDeviceType         = DEVICE_TYPE_UNKNOWN

        mRunQueue.clear()
        // Each queue is a list of step codes that runStep dispatches on. Negative values are local
        // step codes rather than message types sent as they are. The head of the
        // list is the step currently running, and runNextStep removes it before starting the next
        // one.
        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(-3)   // MODE_QUERY
        mRunQueue.add(BluetoothMessageType.STATUS_REQ.code)
        mRunQueue.add(AppConstants.DEVICE_INFO_REQ)
        mRunQueue.add(-5)   // TO_APP_MODE
        mRunQueue.add(-2)   // raw disconnect
        // Starts the head step directly; runNextStep removes it when it finishes.
        runStep(mRunQueue.first())
    }

    /**
     * forced is true only when called from result. It then skips the need check in all three
     * stages of this run.
     */
    private fun setupAndRunBLQueue(forced: Boolean = false) {
        mAppState = AppState.FLASH_BL
        mForcingUpdate = forced

        mShowLogData.outputLogData(R.string.text_flash_bl)
        mProgressBar.progress = 0
        mProgressBar.visibility = View.VISIBLE

        mRunQueue.clear()

        // A skipped stage leaves the queue empty and goes straight on to the next stage through
        // runNextStep.
        if (!mForcingUpdate && checkAndSkipIfNeeded(FLASH_FILE_TYPE_BL)) return

        // Connects, sets app mode and drops the link, then reconnects and writes the bootloader,
        // ending in app mode again.
        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(-5)   // TO_APP_MODE
        mRunQueue.add(-2)   // raw disconnect
        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(AppConstants.BOOTLOADER_WRITE_REQ)   // flashBootloader
        mRunQueue.add(-5)   // TO_APP_MODE
        mRunQueue.add(-2)   // raw disconnect

        // Example: 100 / 3 / 7 = 4 with integer division. Six removals move the bar from 0 to 24,
        // and the next stage then sets it to 33.
        mSubStep = 100 / AMOUNT_OF_FLASH_FILES / mRunQueue.size
        runStep(mRunQueue.first())
    }

    /**
     * Second stage: puts the device into loader mode (see toBootloaderMode), reconnects and writes
     * the main firmware.
     */
    private fun setupAndRunSTMQueue() {
        mAppState = AppState.FLASH_STM

        mShowLogData.outputLogData(R.string.text_flash_stm)
        // Integer arithmetic: 33 at the start of the STM stage, 66 at the start of the BT stage
        // (setupAndRunBTQueue), and 100 at the end (handleEmptyQueue).
        mProgressBar.progress = 100 / AMOUNT_OF_FLASH_FILES

        mRunQueue.clear()

        if (!mForcingUpdate && checkAndSkipIfNeeded(FLASH_FILE_TYPE_FW)) return

        // After TO_BL_MODE the link is dropped and built again before WRITE_REQ is sent.
        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(-4)   // TO_BL_MODE
        mRunQueue.add(-2)   // raw disconnect
        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(AppConstants.WRITE_REQ)   // flashSTM
        mRunQueue.add(-5)   // TO_APP_MODE (to run app)
        mRunQueue.add(-2)   // raw disconnect

        mSubStep = 100 / AMOUNT_OF_FLASH_FILES / mRunQueue.size
        runStep(mRunQueue.first())
    }

    /**
     * Third stage: loader mode first, then the write step runs after the raw disconnect.
     * DoFlashing therefore receives a null connection together with the device.
     */
    private fun setupAndRunBTQueue() {
        mAppState = AppState.FLASH_BT

        mShowLogData.outputLogData(R.string.text_flash_bt)
        mProgressBar.progress = 2 * 100 / AMOUNT_OF_FLASH_FILES

        mRunQueue.clear()

        if (!mForcingUpdate && checkAndSkipIfNeeded(FLASH_FILE_TYPE_BT)) return

        mRunQueue.add(BluetoothMessageType.CONNECT.code)
        mRunQueue.add(-4)   // TO_BL_MODE
        mRunQueue.add(-2)   // raw disconnect
        mRunQueue.add(-6)   // flashBT
        mRunQueue.add(-2)   // raw disconnect

        // Example: 100 / 3 / 5 = 6, so four removals add 24 to the 66 set above.
        mSubStep = 100 / AMOUNT_OF_FLASH_FILES / mRunQueue.size
        runStep(mRunQueue.first())
    }

    /**
     * Returns true when the stage is skipped. The cleared queue then makes runNextStep call
     * handleEmptyQueue right away, which starts the next stage, so skips chain within the same
     * call stack.
     */
    private fun checkAndSkipIfNeeded(fileType: Int): Boolean {

        mRunQueue.clear()

        // The full-flash checkbox overrides the version comparison for every stage.
        if (!mNeedFlashingArray[fileType] && !mFlashAllCheckbox.isChecked) {
            mShowLogData.outputLogData(R.string.text_skipped_no_need)
            runNextStep()
            return true

        }
        return false
    }

    /**
     * Ends the head step: removes it, advances the progress bar and posts the next step after
     * delay on the main looper. An empty queue goes to handleEmptyQueue at once, whether this
     * removal emptied it or a failure had already cleared it.
     */
    private fun runNextStep(delay: Long = DEFAULT_STEP_DELAY) {
        mWaitIndicator.visibility = View.GONE
        mStopWaiting = true // Make sure the waiting thread stops

        if (mRunQueue.isNotEmpty()) {
            // The head is the step that just finished, so it is removed before the next step is
            // looked at.
            mRunQueue.removeAt(0)

            if (mRunQueue.isNotEmpty()) {
                mProgressBar.progress += mSubStep
                Handler(Looper.getMainLooper()).postDelayed (
                    { runStep(mRunQueue.first()) }, delay)
            }
            else {
                Timber.i("RunQueue empty (internally)")
                // Normal end of a queue after its last step.
                handleEmptyQueue()
            }
        }
        else {
            Timber.i("RunQueue empty (externally)")
            // Reached when a failure or a skipped stage cleared the queue before this call.
            handleEmptyQueue()
        }
    }

    /**
     * We come here, when we come to end of queue (after run last step).
     * If error, mStateOk have been set to false.
     */
    private fun handleEmptyQueue()
    {
        // Operation failed? Idle state
        if (!mStateOk)
        {
            // A failed phase stops in IDLE here. A successful first phase only updates the button.
            // Successful BL and STM stages start the next stage, and any other state counts as the
            // end of the update.
            mAppState = AppState.IDLE
            mShowLogData.outputLogDataFail(R.string.text_operation_failed)
        }
        else
        {
            if (mAppState == AppState.INITIAL_INFO) {
                // Do nothing here, just update view, mNeedFlashing set in getVersionInfo
            }
            else {
                // Continue with the next file type
                when (mAppState) {
                    AppState.FLASH_BL -> setupAndRunSTMQueue()          // Flash STM…
                    AppState.FLASH_STM -> setupAndRunBTQueue()          // Flash BT…
                    else -> {
                        // Mark as done OK
                        mShowLogData.outputLogDataOK(R.string.text_operation_ok)
                        // Reached after the BT stage, and for any other state that is not
                        // INITIAL_INFO, FLASH_BL or FLASH_STM.
                        mAppState = AppState.IDLE // update finished -> Idle state
                        // This evaluates to 100.
                        mProgressBar.progress = AMOUNT_OF_FLASH_FILES * 100 / AMOUNT_OF_FLASH_FILES
                    }
                }
            }
        }

        // Always, when the queue runs empty
        setButtonAndCheckbox()

        // setButtonAndCheckbox may already have moved the state to IDLE for a low battery; then no
        // update message is shown.
        if (mAppState == AppState.INITIAL_INFO) {
            if (mNeedFlashing) {
                mShowLogData.outputLogDataOK(getString(R.string.text_need_flashing))
            }
            else {
                mShowLogData.outputLogData(getString(R.string.text_up_to_date))
            }
        }

    }

    /**
     * Arms the wait timer, then dispatches the step code to its action. Most actions only send a
     * request, and the reply or connection event on mBTHandler later calls runNextStep.
     */
    private fun runStep(step: Byte) {
        mWaitIndicator.visibility = View.VISIBLE

        // No wait timer when we just try to connect
        if (step != BluetoothMessageType.CONNECT.code) {
            // The three write steps get FLASHING_WAIT_TIMEOUT; the code -6 is the BT write.
            if (step == AppConstants.BOOTLOADER_WRITE_REQ || step == AppConstants.WRITE_REQ || step == (-6).toByte()) {
                startWaiting(FLASHING_WAIT_TIMEOUT)
            }
            else {
                startWaiting()
            }
        }

        // Local negative codes: -2 drops the link, -3 queries the mode, -4 sets loader mode, -5
        // sets app mode and -6 writes the BT image.
        when (step) {
            BluetoothMessageType.CONNECT.code   -> connectToDevice()
            BluetoothMessageType.DISCONNECT.code -> disconnectFromDevice()
            (-2).toByte()                       -> rawDisconnectFromDevice()
            AppConstants.DEVICE_INFO_REQ        -> getDeviceInfo()
            BluetoothMessageType.STATUS_REQ.code -> getStatus()
            (-3).toByte()                       -> runModeQuery()
            (-5).toByte()                       -> toAppMode()
            (-4).toByte()                       -> toBootloaderMode()
            AppConstants.BOOTLOADER_WRITE_REQ   -> flashBootloader()
            AppConstants.WRITE_REQ              -> flashSTM()
            (-6).toByte()                       -> flashBluetooth()
            else -> {
                // An unknown code leaves the queue and the armed wait timer as they are, so this
                // step ends only through the timeout.
                mWaitIndicator.visibility = View.GONE
                Timber.e("Undefined step!")
            }
        }
    }

    /**
     * Reads the target device from the extras and builds mBTHandler, which turns connection events
     * and device replies into queue progress. Without extras, neither the device nor the handler
     * is set.
     */
    private fun setupHandler(extras: Bundle?) {

        if (extras != null) {
            // Null when the key is missing; the name and address then show as "null".
            mBluetoothDevice = extras.getParcelable(AppConstants.BLUETOOTH_DEVICE_EXTRA_MESSAGE)

            findViewById<TextView>(R.id.device_name).text = String.format("%s\n%s",
                mBluetoothDevice?.name,
                mBluetoothDevice?.address)

            val tvStatus = findViewById<TextView>(R.id.connected_status)
            tvStatus.setText(R.string.text_disconnected)
            tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkRed))

            // The Handler that gets information back from the BluetoothConnection
            mBTHandler = @SuppressLint("SetTextI18n")
            object : Handler(Looper.getMainLooper()) {

                override fun handleMessage(inputMessage: Message) {
                    // String objects are connection or flashing events; BluetoothMessage objects
                    // are messages from the device.
                    if (inputMessage.obj is String) { // Message comes from BluetoothConnection
                        Timber.i("MESSAGE: %s", inputMessage.obj)

                        when (inputMessage.obj) {
                            AppConstants.BT_CONNECTED -> {
                                tvStatus.setText(R.string.text_connected)
                                tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkGreen))
                                mShowLogData.outputOK()
                                // CONNECT runs without a wait timer, so this event is what
                                // finishes that step.
                                runNextStep()
                            }
                            // Stops the run without going through handleEmptyQueue: the queue is
                            // cleared, the connection dropped and the button offered for
                            // reconnecting.
                            AppConstants.BT_CONNECTION_FAILED -> {
                                tvStatus.setText(R.string.text_disconnected_failed)
                                tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkRed))
                                handleFailed()
                                clearBluetoothConnection()
                                setRunButton(R.string.text_reconnect, true)
                                mAppState = AppState.IDLE
                            }
                            // Only marks the failure. It neither advances the queue nor stops the
                            // wait timer, so if a step is waiting, its timeout later leads through
                            // handleEmptyQueue to IDLE.
                            AppConstants.BT_DISCONNECTED -> {
                                tvStatus.setText(R.string.text_disconnected)
                                tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkRed))
                                handleFailed()
                            }
                            // mTimeoutHandler sends this event. Clearing the queue first makes the
                            // runNextStep inside rawDisconnectFromDevice end in handleEmptyQueue,
                            // which sees mStateOk false.
                            AppConstants.WAITING_TIMEOUT -> {
                                mRunQueue.clear()
                                rawDisconnectFromDevice()
                            }
                            // Success and failure both advance the queue, and handleEmptyQueue
                            // reads mStateOk at the end of the stage.
                            AppConstants.BT_FLASHING_OK -> {
                                runNextStep()
                            }
                            // The remaining steps still run before the stage reports failure.
                            AppConstants.BT_FLASHING_FAILED -> {
                                mStateOk = false // handleEmptyQueue handles showing it is failed
                                runNextStep()
                            }

                            AppConstants.BT_FLASHING_TIMEOUT_REFRESH -> {
                                // Flashing still in progress: restart the wait timer
                                startWaiting()
                            }

                            else -> {
                            }
                        }
                    }

                    // Messages from the device
                    else if (inputMessage.obj is BluetoothMessage) {
                        // ACK and NAK are only logged; they do not advance the queue.
                        val bluetoothMessage: BluetoothMessage = inputMessage.obj as BluetoothMessage

                        when (bluetoothMessage.messageType) {
                            BluetoothMessageType.ACK.code -> Timber.i("Bluetooth message: ACK received")
                            BluetoothMessageType.NAK.code -> Timber.e("Bluetooth message: NAK received")

                            AppConstants.DEVICE_INFO_RESP -> {
                                Timber.i("Bluetooth message: DEVICE_INFO_RESP received")
                                mShowLogData.outputOK()
                                handleDeviceInfoResponse(bluetoothMessage)
                                runNextStep()
                            }

                            BluetoothMessageType.STATUS.code -> {
                                Timber.i("Bluetooth message: STATUS received")
                                mShowLogData.outputOK()
                                sendAck(bluetoothMessage.messageId)
                                // The level is kept for the first-phase battery check in
                                // setButtonAndCheckbox.
                                mBatteryLevel = (MessageDataConverter.fromBluetoothMessage(bluetoothMessage) as StatusData).battery
                                runNextStep()
                            }

                            // A first payload byte of 1 means loader mode; any other value is
                            // shown as normal mode.
                            AppConstants.MODE_RESP -> {
                                Timber.i("Bluetooth message: MODE_RESP received")
                                mShowLogData.outputOK() // This has finished fine
                                sendAck(bluetoothMessage.messageId)

                                if (bluetoothMessage.payloadData[0] == 1.toByte()) mShowLogData.outputLogData("Bootloader mode")
                                else mShowLogData.outputLogData("Normal mode")
                                runNextStep()
                            }

                            // Both write replies share this handling, and the first payload byte
                            // is the result code.
                            AppConstants.BOOTLOADER_WRITE_RESP,
                            AppConstants.WRITE_RESP -> {
                                if (bluetoothMessage.messageType == AppConstants.BOOTLOADER_WRITE_RESP) {
                                    Timber.i("Bluetooth message: BOOTLOADER_WRITE_RESP received")
                                }
                                else {
                                    Timber.i("Bluetooth message: WRITE_RESP received")
                                }

                                sendAck(bluetoothMessage.messageId)

                                // Did write FAIL to peer? payload[0] is zero on success
                                val payload = bluetoothMessage.payloadData

                                if (payload[0] == 0.toByte()) {
                                    mShowLogData.outputOK()
                                }
                                else {
                                    mShowLogData.outputFail()
                                    mStateOk = false
                                    mShowLogData.outputLogDataFail(getString(R.string.text_flashing_fail_reason, payload[0]))
                                    // Clearing the queue makes the runNextStep below end the stage
                                    // through handleEmptyQueue, skipping its remaining steps.
                                    mRunQueue.clear()
                                }
                                runNextStep()
                            }

                            BluetoothMessageType.DISCONNECTED.code -> {
                                tvStatus.setText(R.string.text_disconnected)
                                tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkRed))

                                Timber.i("DISCONNECTED")
                                mShowLogData.outputOK()
                                sendAck(bluetoothMessage.messageId)
                                // runNextStep posts the next step with a delay, or ends the queue
                                // at once. So the connection is dropped before a following CONNECT
                                // runs, and that CONNECT creates a new one.
                                runNextStep()

                                clearBluetoothConnection()
                            }

                            else -> {
                                Timber.e("UNKNOWN BLUETOOTH MESSAGE: 0x%02X", bluetoothMessage.messageType)
                            }
                        }
                    }
                    else {
                        Timber.e("UNKNOWN MESSAGE TYPE: %s", inputMessage.obj)
                    }
                }
            }

            // DoFlashing receives the same handler object.
            mDoFlashing.mBTHandler = mBTHandler
        }
    }

    /**
     * Cancel and drop the current bluetooth connection
     */
    internal fun clearBluetoothConnection() {
        // Cancelling and then nulling lets connectToDevice build a fresh connection on the next
        // CONNECT.
        mBluetoothConnection?.cancel()
        mBluetoothConnection = null
    }

    /**
     * Each click disables the button, so a run cannot be started twice; setRunButton enables it
     * again when a phase ends. In any other state the click only disables the button.
     */
    private fun setupRunButtonListener() {
        // The OnClickListener for the Run ota button.
        mRunOTAButton.setOnClickListener { v ->
            v.isEnabled = false
            if (mAppState == AppState.IDLE) {
                setupAndRunConnectionQueue()
            }
            else if (mAppState == AppState.INITIAL_INFO && mStateOk) {
                setupAndRunBLQueue()
            }
        }
    }

    /**
     * There may be battery information when we finish connection queue!
     */
    private fun setButtonAndCheckbox() {

        // INITIAL_INFO here means the first phase succeeded, because handleEmptyQueue sets IDLE on
        // failure. A missing STATUS reply leaves the level at 0, which also triggers the warning.
        // Setting mStateOk false lets the hidden force dialog open.
        if (mAppState == AppState.INITIAL_INFO && mBatteryLevel < MINIMUM_ALLOWED_BATTERY_LEVEL) {
            // Low battery level -> show warning
            showBatteryWarningDialog()
            // With the state now IDLE, the next click runs the first phase again.
            setRunButton(R.string.text_reconnect, true)
            mAppState = AppState.IDLE
            mStateOk = false
        }
        else if (mAppState == AppState.INITIAL_INFO && mStateOk) {
            // Good to go -> flash device button
            setRunButton(R.string.text_flash_device, true, true)
        }
        else if (mAppState == AppState.IDLE ) {
            // Reached after a failure or after the BT stage has finished.
            setRunButton(R.string.text_reconnect, true)
        }
    }


    /**
     * Link back to MainActivity and clear bluetoothConnection
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button, including the disconnect.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Drops the link without calling runNextStep, so no further step is queued from here.
        rawDisconnectFromDevice(false)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Also when the screen goes without a back press, such as on a configuration change
        clearBluetoothConnection()
        super.onDestroy()
    }


    //region: BLUETOOTH
    private fun connectToDevice() {
        Timber.i("Sending bluetooth message (CONNECT)")

        // Only one connection object exists at a time; if there is one already, the step counts as
        // done at once.
        if (mBluetoothConnection == null)
        {
            mShowLogData.outputLogData(getString(R.string.text_connecting_to_device))
            val tvStatus = findViewById<TextView>(R.id.connected_status)
            tvStatus.setText(R.string.text_connecting)
            tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkOrange))

            // The connection gets mBTHandler, where the BT_CONNECTED event finishes this step.
            mBluetoothConnection = BluetoothConnection(mBluetoothDevice, mBTHandler)
            mBluetoothConnection?.start()
        }
        else {
            Timber.w("Already connected to device %s", mBluetoothDevice)
            runNextStep()
        }
    }

    /**
     * Asks the device to disconnect. The step finishes when the device's DISCONNECTED message
     * reaches mBTHandler.
     */
    private fun disconnectFromDevice() {
        Timber.i("Sending bluetooth message (DISCONNECT)")
        mShowLogData.outputLogData(getString(R.string.text_disconnecting_from_device))

        val tvStatus = findViewById<TextView>(R.id.connected_status)
        tvStatus.setText(R.string.text_disconnecting)
        tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkOrange))

        // Tell device to disconnect first
        val bluetoothMessage = BluetoothMessage.createDisconnectMessage()
        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }

    /**
     * Drops the link locally without sending anything to the device. runNext is false when the
     * caller must not move the queue on: the back press, and a failed file check or write.
     */
    private fun rawDisconnectFromDevice(runNext: Boolean = true) {

        Timber.i("Disconnecting from device")

        // The disconnected line is logged only when there was a connection to drop.
        if (mBluetoothConnection != null) {
            mShowLogData.outputLogDataOK(R.string.text_disconnected)
        }

        val tvStatus = findViewById<TextView>(R.id.connected_status)
        tvStatus.setText(R.string.text_disconnected)
        tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.darkRed))

        clearBluetoothConnection()

        if (runNext) {
            runNextStep()
        }
    }

    /**
     * Get device info, which decide if should or can be updated
     */
    private fun getDeviceInfo() {

        Timber.i("Sending bluetooth message (DEVICE_INFO_REQ)")
        mShowLogData.outputLogData(getString(R.string.text_getting_device_info))

        // A request with empty payloads; its reply, DEVICE_INFO_RESP, carries the JSON parsed in
        // handleDeviceInfoResponse.
        val bluetoothMessage = BluetoothMessage.createGenericMessage(
            AppConstants.DEVICE_INFO_REQ,
            byteArrayOf(),
            byteArrayOf()
        )

        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }


    /**
     * Sends MODE_REQ with the query value; the MODE_RESP reply logs the mode and finishes the
     * step.
     */
    private fun runModeQuery() {

        Timber.i("Sending bluetooth message (MODE_REQ / MODE_QUERY)")
        mShowLogData.outputLogData(R.string.text_mode_query)

        val bluetoothMessage = BluetoothMessage.createGenericMessage(
            AppConstants.MODE_REQ,
            byteArrayOf(),
            byteArrayOf(0x00)  // MODE_QUERY
        )

        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }

    /**
     * Switch device back to bl mode ...
     * BUT if we came here while flashing stm, pairing should be kept to start flashing directly
     */
    private fun toBootloaderMode() {

        mShowLogData.outputLogData(R.string.text_device_mode_to_bl)

        // Only the STM stage asks to keep the pairing; the BT stage, the only other queue with
        // this step, uses plain loader mode.
        if (mAppState == AppState.FLASH_STM) {

            Timber.i("Sending bluetooth message (MODE_REQ / MODE_LOADER_NO_UNPAIR)")

            val bluetoothMessage = BluetoothMessage.createGenericMessage(
                AppConstants.MODE_REQ,
                byteArrayOf(),
                byteArrayOf(0x03)  // MODE_LOADER_NO_UNPAIR
            )

            mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
        }
        else {
            Timber.i("Sending bluetooth message (MODE_REQ / MODE_LOADER)")

            val bluetoothMessage = BluetoothMessage.createGenericMessage(
                AppConstants.MODE_REQ,
                byteArrayOf(),
                byteArrayOf(0x01)  // MODE_LOADER
            )

            mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
        }
    }

    /**
     * Switch device to app mode
     */
    private fun toAppMode() {

        // Used at the end of the first phase, twice in the BL stage and at the end of the STM
        // stage.
        Timber.i("Sending bluetooth message (MODE_REQ / MODE_APP)")
        mShowLogData.outputLogData(R.string.text_device_mode_to_app)

        val bluetoothMessage = BluetoothMessage.createGenericMessage(
            AppConstants.MODE_REQ,
            byteArrayOf(),
            byteArrayOf(0x02)  // MODE_APP
        )

        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }

    /**
     * This flashes the bootloader, if needed
     */
    private fun flashBootloader() {

        Timber.i("Sending bluetooth message (BOOTLOADER_WRITE_REQ)")

        // An unknown type builds the name "-stm32h7-bootloader.ota.bin", which belongs to none of
        // the three device types.
        val deviceTypeName = when (mDeviceType) {
            DEVICE_TYPE_EDDIE       -> EDDIE_PREFIX
            DEVICE_TYPE_LIGHTNING   -> LIGHTNING_PREFIX
            DEVICE_TYPE_ELTON       -> ELTON_PREFIX
            else                    -> "-"
        }

        // Mode byte 0 equals FLASH_FILE_TYPE_BL.
        runCheckThread("${deviceTypeName}${BL_FILENAME}", 0)
    }

    private fun flashSTM() {

        Timber.i("Sending bluetooth message (WRITE_REQ)")

        // flash the chosen file
        val deviceTypeName = when (mDeviceType) {
            DEVICE_TYPE_EDDIE       -> EDDIE_PREFIX
            DEVICE_TYPE_LIGHTNING   -> LIGHTNING_PREFIX
            DEVICE_TYPE_ELTON       -> ELTON_PREFIX
            else                    -> "-"
        }

        // Mode byte 1 equals FLASH_FILE_TYPE_FW.
        runCheckThread("${deviceTypeName}${FW_FILENAME}", 1)
    }

    private fun flashBluetooth() {

        Timber.i("Starting bluetooth flashing")
        val filename = when (mDeviceType) {
            DEVICE_TYPE_EDDIE       -> EDDIE_BT_FILENAME
            DEVICE_TYPE_LIGHTNING   -> LIGHTNING_BT_FILENAME
            DEVICE_TYPE_ELTON       -> ELTON_BT_FILENAME
            else                    -> "-"
        }

        // Mode byte 2 equals FLASH_FILE_TYPE_BT; an unknown device type passes "-" as the file
        // name.
        runCheckThread(filename, 2)
    }

    /**
     *
     * Test BIN file, but do that in thread to avoid UI block.
     */
    private fun runCheckThread(filename: String, mode: Byte) {

        mShowLogData.outputLogData(R.string.text_check_file)
        // Checks the file off the UI thread, then returns to it through runOnUiThread before
        // touching views or the queue. On failure the link is dropped without advancing the queue,
        // so the 60 s wait timer later times out and ends the stage in IDLE.
        thread(start = true) {
            // mStateOk is written here from the worker thread.
            mStateOk = mDoFlashing.getFileInfo(filename, mode)
            runOnUiThread {
                if (mStateOk) {
                    mShowLogData.outputOK()
                    runFlashThread(mode)
                }
                else {
                    // Something failed -> disconnect
                    mShowLogData.outputFail()
                    mRunQueue.clear()
                    rawDisconnectFromDevice(false)
                }
            }
        }
    }

    /**
     *
     * Do flashing but again do that in thread to avoid UI block.
     */
    private fun runFlashThread(mode: Byte) {

        // The BT write (mode 2) logs no upload line here.
        if (mode != 2.toByte()) {
            mShowLogData.outputLogData(R.string.text_upload_file)
        }

        thread(start = true) {
            // In the BT stage the connection is already null after the raw disconnect step.
            mStateOk = mDoFlashing.flashFile(mBluetoothConnection, mode, mBluetoothDevice)
            runOnUiThread {
                // On success nothing happens here. The write reply or a flashing event on
                // mBTHandler finishes the step, and otherwise the wait timer does.
                if (!mStateOk) {
                    // Something failed -> disconnect
                    mShowLogData.outputFail()
                    mRunQueue.clear()
                    rawDisconnectFromDevice(false)
                }
                // all should go fine from now on or fail if timeouts
            }
        }
    }

    /**
     * Send ACK message
     *
     * @param messageId
     */
    internal fun sendAck(messageId: Int) {

        Timber.i("Sending bluetooth message (ACK)")
        // The ACK carries the id of the message being acknowledged.
        val ackData = AckData(messageId)
        val bluetoothMessage = BluetoothMessage.createAckMessage(ackData)
        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }

    private fun getStatus() {
        Timber.i("Sending bluetooth message (STATUS_REQ)")
        mShowLogData.outputLogData(R.string.text_requesting_status)

        // The STATUS reply is acknowledged in mBTHandler and supplies mBatteryLevel.
        val bluetoothMessage = BluetoothMessage.createStatusReqMessage()
        mBluetoothConnection?.sendBluetoothMessage(bluetoothMessage)
    }

    /**
     * DeviceInfo is requested by DEVICE_INFO_REQ.
     * We get in JSON also version numbers, current device.
     *
     * We update mDeviceType, mCurrentFileVersions, and via showVersionInfo mNeedFlashingArray, mNeedFlashing
     *
     * @param bluetoothMessage
     */
    internal fun handleDeviceInfoResponse(bluetoothMessage: BluetoothMessage) {
        Timber.i("Bluetooth message (DEVICE_INFO_RESP) received")
        // The ACK goes out before parsing, so the device gets one even when the JSON is
        // unreadable.
        sendAck(bluetoothMessage.messageId)

        // A malformed payload, or a missing or non-numeric device type (getJsonValue then gives
        // the unknown text), fails the check.
        val jsonObject: JSONObject
        // On failure the versions and need flags keep their old values. The caller still calls
        // runNextStep, and the false mStateOk makes the first phase fail at its end.
        try {
            jsonObject = JSONObject(String(bluetoothMessage.jsonData))
            // Example: devicetype 2 or "2" gives 2 (ELTON). A missing key gives the unknown text,
            // and toInt then throws.
            mDeviceType = getJsonValue(jsonObject, DEVICE_TYPE).toInt()
        } catch (e: Exception) {   // JSONException, NumberFormatException
            Timber.e("Device info not readable: %s", e.toString())
            mStateOk = false
            return
        }
        // Missing or wrongly typed version fields are stored as the unknown text, not as null.
        mCurrentFileVersions[FLASH_FILE_TYPE_BL] = getJsonValue(jsonObject, BL_FIRMWARE)
        mCurrentFileVersions[FLASH_FILE_TYPE_FW] = getJsonValue(jsonObject, STM_FIRMWARE)
        mCurrentFileVersions[FLASH_FILE_TYPE_BT] = getJsonValue(jsonObject, BT_FIRMWARE)

        showVersionInfo()
    }

    /**
     * Show our device type, battery level and version strings from JSON vs bin files
     */
    private fun showVersionInfo() {

        // The battery level shown here comes from STATUS_REQ, which runs before DEVICE_INFO_REQ in
        // the first phase.
        mShowLogData.outputStatusData(getString(R.string.text_flashing_device_type, mDeviceType, mBatteryLevel))

        getVersionInfo(FLASH_FILE_TYPE_BL)
        getVersionInfo(FLASH_FILE_TYPE_FW)
        getVersionInfo(FLASH_FILE_TYPE_BT)
    }

    private fun getVersionInfo(type: Int) {

        // The hex part after the last '.' is dropped, so only the dates are compared, as text
        // ignoring case. Example: device "2023.05.10.abcdef" against file "2024.01.02.123456"
        // compares "2023.05.10" with "2024.01.02", which is negative, so that type needs flashing.
        val dateFromDevice = mCurrentFileVersions[type]?.substringBeforeLast('.')
        val dateFromFile   = getFlashFileVersion(mDeviceType, type).substringBeforeLast('.')
        // A null device version gives null, so no flashing. A file version of "-" has no '.',
        // stays "-", and sorts before digits, so a device version starting with a digit is never
        // marked.
        val needFlashing = dateFromDevice?.compareTo(dateFromFile, true)

        // The flags are only ever set here; setupAndRunConnectionQueue clears them.
        if (needFlashing != null && needFlashing < 0) {
            mNeedFlashingArray[type] = true
            mNeedFlashing = true
        }
    }

    /**
     * Returns numbers and strings as text. Other JSON types, JSON null and a missing key all give
     * the unknown string from the resources.
     */
    private fun getJsonValue(jsonObject: JSONObject, key: String): String {
        val value: String
        try {
            val obj = jsonObject[key]
            value = when (obj) {
                is Int -> jsonObject.getInt(key).toString()
                is String -> jsonObject.getString(key)
                else -> getString(R.string.text_device_info_unknown)
            }
        } catch (jsonException: JSONException) {
            return getString(R.string.text_device_info_unknown)
        }
        return value
    }
    //endregion

    //region: HELPERS
    private fun setRunButton(resId: Int, enabled: Boolean, checkBoxVisible: Boolean = false) {
        // Also resets the full-flash checkbox, so each newly shown button starts unchecked.
        mRunOTAButton.text = getString(resId)
        mRunOTAButton.isEnabled = enabled

        mFlashAllCheckbox.visibility = if (checkBoxVisible) View.VISIBLE else View.GONE
        mFlashAllCheckbox.isChecked = false
    }

    /**
     * Marks the phase failed and empties the queue. It does not advance the queue or stop the wait
     * timer.
     */
    internal fun handleFailed() {
        mShowLogData.outputFail()

        mWaitIndicator.visibility = View.GONE
        mRunQueue.clear()
        mStateOk = false
    }

    /**
     * Replaces any running timer with a new one for timeout milliseconds. runStep calls it, and so
     * does the flashing-progress event to restart the limit.
     */
    private fun startWaiting(timeout: Long = DEFAULT_WAIT_TIMEOUT) {

        // cancel drops the pending task, and purge removes it from the old timer's queue.
        mWaitTimer.cancel()
        mWaitTimer.purge()

        mStopWaiting = false
        // A cancelled Timer cannot schedule again, so each call needs a new one.
        mWaitTimer = Timer("mWaitTimer", true)

        startWaitTimer(timeout)
    }

    private fun startWaitTimer(timeout: Long) {
        mWaitTimer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer thread. Only the message goes to the main looper, while
                // mStateOk is set right here.
                if (!mStopWaiting) {
                    // The string resource id travels in the message's what field.
                    mTimeoutHandler.obtainMessage(R.string.text_timeout).sendToTarget()
                    mStateOk = false
                }
            }}, timeout)
    }

    /**
     * We have done multiple clicks on "flash anyway" and got result back
     * Close dialog and run flashing whatever we have spec
     */
    override fun result(deviceType: Int?) {
        // A null type starts nothing.
        if (deviceType != null) {
            mDeviceType = deviceType
            mStateOk = true
            // A forced run skips the need checks in all three stages.
            setupAndRunBLQueue(true)
        }
    }
    //endregion HELPERS

    /**
     * TimeOut handler
     */
    private val mTimeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper. It logs the timeout text taken from what, then reuses
        // mBTHandler's WAITING_TIMEOUT handling, so a timeout ends the phase like any other
        // failure.
        override fun handleMessage(inOTAMessage: Message) {
            mShowLogData.outputLogDataFail(inOTAMessage.what)

            // Forward this to handler like other messages
            val timeoutMessage = mBTHandler.obtainMessage()
            timeoutMessage.obj = AppConstants.WAITING_TIMEOUT

            // sendMessage returns false when the target looper is quitting.
            if (!mBTHandler.sendMessage(timeoutMessage)) {
                Timber.e("Error sending timeout message!")
            }
        }
    }

}
