/*
 * Open exception for Bluetooth failures, built with a message and optionally a cause.
 */
package com.belrevia.bto.lib.bluetooth.exceptions

open class BluetoothException : Exception {
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
