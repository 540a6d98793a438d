/*
 * Declares time tracking by message id: ids are registered and unregistered, and listeners hear of
 * an id that timed out.
 */
package com.belrevia.bto.lib.protocol.timetracking

interface MessageTimeTracker {

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun registerMessage(messageId: Int)

    fun unRegisterMessage(messageId: Int)

    interface Listener {
        fun onMessageTimeOuted(messageId: Int)
    }
}
