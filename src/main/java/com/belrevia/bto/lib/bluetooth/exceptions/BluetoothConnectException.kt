/*
 * Wraps a connect failure, naming the remote address and the cause's message.
 */
package com.belrevia.bto.lib.bluetooth.exceptions

class BluetoothConnectException(remoteDeviceAddress: String, cause: Throwable) : BluetoothException(
    "Unable to connect to remote device: $remoteDeviceAddress, cause: ${cause.message}",
    cause
)
