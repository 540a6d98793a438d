package com.belrevia.bto.toozotaupdater.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.belrevia.bto.toozotaupdater.AppConstants
import com.belrevia.toozotaupdater.R

import java.util.Locale

import timber.log.Timber

class MainActivity : AppCompatActivity() {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothDevicesDisplayAdapter: ArrayAdapter<String>? = null
    private var mScanningBluetooth = false
    /**
     * Kept index-aligned with mBluetoothDevicesStrings: the click handler reads a device by the
     * clicked row's position, so every add or clear must touch both lists together.
     */
    private val mBluetoothDevices: MutableList<BluetoothDevice> = ArrayList()
    private val mBluetoothDevicesStrings: MutableList<String> = ArrayList()
    /**
     * Count of bonded devices placed at the head of the list; rows with an index below this are
     * drawn in bold. For example, two bonded devices make rows 0 and 1 bold.
     */
    var mPairedDevices = 0

    /**
     * Stop Bluetooth scanning for devices after some time.
     */
    private val stopBluetoothScanning = Runnable { stopBluetoothScan() }
    private val mScanHandler = Handler(Looper.getMainLooper())

    /**
     * Asks to turn Bluetooth on; the result is delivered to onActivityResult below. It is
     * registered here, as a launcher can only be registered before the activity starts.
     */
    private val mEnableBluetooth = registerForActivityResult(StartActivityForResult())
    { result: ActivityResult -> onActivityResult(result) }

    /**
     * Create a BroadcastReceiver for Bluetooth Scan.
     */
    private val mBluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Devices without a name are skipped, and a device already listed (such as one
                // added from the bonded set) is not added a second time.
                if (device != null && device.name != null && !mBluetoothDevices.contains(device)) {
                    if (isToozDevice(device.name)) {
                        Timber.d("BT device: %s - %s ", device.name, device.address)
                        addDeviceToList(device, false)
                    }
                }
            }
        }
    }

    /*
     * **************************************************************************************************
     * Activity functions
     * **************************************************************************************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Timber.tag(javaClass.simpleName)

        //Keeps the screen turned on until you clear this flag or leave the activity
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // App Version Name
        val versionView = findViewById<TextView>(R.id.textView_version_number)
        versionView.text = getString(R.string.text_version_number, getString(R.string.app_version))

        // Register for broadcasts when a device is discovered
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        registerReceiver(mBluetoothReceiver, filter)

        // Setup Bluetooth Devices List & Scan Button
        val devicesList = findViewById<ListView>(R.id.devices_list)
        mBluetoothDevicesDisplayAdapter =
            object : ArrayAdapter<String>(this, R.layout.device_list_item, mBluetoothDevicesStrings) {
                // highlight saved devices in a list
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val textView = super.getView(position, convertView, parent) as TextView
                    textView.setTypeface(
                        null,
                        if (position < mPairedDevices) Typeface.BOLD else Typeface.NORMAL
                    )
                    return textView
                }
            }
        devicesList.adapter = mBluetoothDevicesDisplayAdapter
        devicesList.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                // get the selected device from the list
                val btDeviceName = mBluetoothDevicesDisplayAdapter!!.getItem(position)
                // Discovery is cancelled before the OTA screen opens, and the Scan button is
                // enabled again for when the user comes back.
                stopBluetoothScan()

                // Call RunOTAActivity activity.
                val intent = Intent(this@MainActivity, RunOTAActivity::class.java)
                intent.putExtra(AppConstants.DEVICE_NAME_EXTRA_MESSAGE, btDeviceName)
                // This works because the position maps to the same index in mBluetoothDevices,
                // given that both lists are filled in the same order.
                intent.putExtra(AppConstants.BLUETOOTH_DEVICE_EXTRA_MESSAGE, mBluetoothDevices[position])
                startActivity(intent)
            }

        // Start Bluetooth Scan
        bluetoothScanInit()
        val scanButton = findViewById<Button>(R.id.btn_scan)
        scanButton.setOnClickListener {
            // This blocks a second scan while one is running, so the lists are not cleared partway
            // through a scan.
            if (!mScanningBluetooth) {
                bluetoothScanInit()
            }
        }
    }

    // Unregister Event Listener
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mBluetoothReceiver)
    }

    /*
     * **************************************************************************************************
     * Init BT Scan functions
     * **************************************************************************************************
     */
    /**
     * Initialize Scanning the Bluetooth Devices.
     */
    private fun bluetoothScanInit() {
        val bluetoothManager = applicationContext
            .getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        // Does this device have Bluetooth?
        if (mBluetoothAdapter == null) {
            return
        }

        // Is Bluetooth on?
        if (!mBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            mEnableBluetooth.launch(enableBtIntent)
        } else {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_BT,
                    REQUEST_BT_PERMISSIONS
                )
            } else {
                startBluetoothScan()
            }
        }

        // Request the permissions again, including write access to storage
        ActivityCompat.requestPermissions(
            this,
            PERMISSIONS_BT,
            REQUEST_WRITE_PERMISSION
        )
    }

    /**
     * Bluetooth is being turned on, or something went wrong.
     *
     * @param value the result of the enable request
     */
    private fun onActivityResult(value: ActivityResult) {
        // If the user declines to turn Bluetooth on, the activity closes.
        if (value.resultCode == RESULT_CANCELED) {
            finish()
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, PERMISSIONS_BT, REQUEST_BT_PERMISSIONS
                )
            }
            // The scan starts even while the permission request above is still pending. If that
            // request is later granted, onRequestPermissionsResult starts the scan a second time.
            startBluetoothScan()
        }
    }

    /*
     * **************************************************************************************************
     * Scan BT functions
     * **************************************************************************************************
     */
    /**
     * Start the scanning of the Bluetooth devices and disable the Scan button.
     */
    private fun startBluetoothScan() {
        val scanButton = findViewById<Button>(R.id.btn_scan)
        scanButton.setText(R.string.text_scanning)
        scanButton.isEnabled = false
        mScanningBluetooth = true
        // Both lists are cleared together so that the row index and the device index stay aligned.
        mBluetoothDevices.clear()
        mBluetoothDevicesStrings.clear()
        mBluetoothDevicesDisplayAdapter?.notifyDataSetChanged()
        // BLUETOOTH_CONNECT exists only from Android 12 (S) onwards; older versions skip this
        // check. If the permission is missing, the scan stops at once, so Scan can be tapped again.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            // Add bonded devices in front of the list
            for (bluetoothDevice in mBluetoothAdapter!!.bondedDevices) {
                if (bluetoothDevice.name != null) {
                    if (isToozDevice(bluetoothDevice.name)) {
                        addDeviceToList(bluetoothDevice, true)
                    }
                }
            }
            // This must be set after the bonded devices are added and before discovery adds more,
            // so that only bonded rows fall below this count.
            mPairedDevices = mBluetoothDevices.size

            // Start scanning
            mBluetoothAdapter!!.startDiscovery()

            // Stop scanning after 30 seconds; a stop still pending from an earlier scan is dropped
            mScanHandler.removeCallbacks(stopBluetoothScanning)
            mScanHandler.postDelayed(stopBluetoothScanning, BLUETOOTH_SCAN_TIME.toLong())
        } else {
            stopBluetoothScan()
        }
    }

    /**
     * Stop the scanning of the Bluetooth devices and enable the Scan button again.
     */
    private fun stopBluetoothScan() {
        // This uses the same version-dependent permission gate as startBluetoothScan. Without the
        // permission, discovery is not cancelled, but the UI is still reset.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            // stop scanning
            mBluetoothAdapter!!.cancelDiscovery()
        }

        // Show the scanning button
        val scanButton = findViewById<Button>(R.id.btn_scan)
        scanButton.setText(R.string.text_scan)
        scanButton.isEnabled = true
        mScanningBluetooth = false
    }

    /**
     * We have a new Device to add in the list view.
     *
     * @param device   Bluetooth device
     * @param isPaired whether the device is already paired; paired devices are marked in the list
     */
    private fun addDeviceToList(device: BluetoothDevice, isPaired: Boolean) {
        mBluetoothDevices.add(device)
        // Stays empty for discovered devices, so the paired label is left out of their row text.
        var paired: String = ""
        if (isPaired) {
            paired = getString(R.string.text_device_list_item_paired)
        }
        val listItem =
            String.format(getString(R.string.text_device_list_item), device.name, paired, device.address)
        mBluetoothDevicesStrings.add(listItem)

        // Update the adapter
        mBluetoothDevicesDisplayAdapter?.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_BT_PERMISSIONS) {
            // application has been granted a permission
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission has been denied finish the application
                finish()
                return
            }
            startBluetoothScan()
        }
    }

    companion object {
        /*
     * **************************************************************************************************
     * Other constants...
     * **************************************************************************************************
     */
        private const val DEVICE_FILTER = "tooz"
        private const val BLUETOOTH_SCAN_TIME = 30000 // 30sec
        private const val REQUEST_BT_PERMISSIONS = 2
        private const val REQUEST_WRITE_PERMISSION = 3
        /**
         * From Android 12 (S), scanning and reading bonded devices also require BLUETOOTH_SCAN and
         * BLUETOOTH_CONNECT. Only the first entry, ACCESS_FINE_LOCATION, is checked in
         * onRequestPermissionsResult.
         */
        private val PERMISSIONS_BT = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * The match ignores case and is a prefix match. For example, "Tooz-123" matches, but "my tooz"
     * does not.
     */
    private fun isToozDevice(name: String): Boolean {
        return name.lowercase(Locale.getDefault()).startsWith(DEVICE_FILTER)
    }
}
