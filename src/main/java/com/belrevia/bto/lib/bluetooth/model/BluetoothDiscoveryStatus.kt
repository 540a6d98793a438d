/*
 * Start and end of a discovery scan, as handed to status listeners.
 */
package com.belrevia.bto.lib.bluetooth.model

enum class BluetoothDiscoveryStatus {
    DISCOVERY_STARTED,
    DISCOVERY_FINISHED
}
