/*
 * A BluetoothException subtype that carries only a message, with no cause.
 */
package com.belrevia.bto.lib.bluetooth.exceptions

class BluetoothConnectionStateException(message: String) : BluetoothException(message)
