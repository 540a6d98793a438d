/*
 * Tracks how long sent messages have waited for a response and tells listeners when one waits
 * longer than the timeout, given in milliseconds. Callers register a message id when it is sent
 * and unregister it when it is answered. A once-per-second RxJava interval is started when the
 * first listener is added and disposed when the last is removed. While it runs, it scans the
 * shared timestamp map and notifies every listener of ids past the limit.
 */
package com.belrevia.bto.lib.protocol.timetracking

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import timber.log.Timber

class MessageTimeTrackerImpl(private val timeout: Long = DEFAULT_TIMEOUT) : MessageTimeTracker {

    companion object {
        private const val DEFAULT_TIMEOUT = 1000L
    }

    private var timeTrackerDisposable: Disposable? = null

    // Added and removed on the caller's thread while the interval's thread walks it.
    private val listeners = CopyOnWriteArrayList<MessageTimeTracker.Listener>()

    private val messageTimestamps = ConcurrentHashMap<Int, Long>()

    override fun addListener(listener: MessageTimeTracker.Listener) {
        if (listeners.isEmpty()) {
            startTimeTracking()
        }

        listeners.add(listener)
    }

    override fun removeListener(listener: MessageTimeTracker.Listener) {
        listeners.remove(listener)

        if (listeners.isEmpty()) {
            stopTimeTracking()
        }
    }

    override fun registerMessage(messageId: Int) {
        messageTimestamps[messageId] = System.currentTimeMillis()
    }

    override fun unRegisterMessage(messageId: Int) {
        messageTimestamps.remove(messageId)
    }

    private fun startTimeTracking() {
        Timber.d("Start time tracking")
        timeTrackerDisposable?.dispose()

        timeTrackerDisposable = Observable.interval(1, TimeUnit.SECONDS)
            .subscribe {
                checkForTimeout()
            }

    }

    private fun stopTimeTracking() {
        Timber.d("Stop time tracking")
        timeTrackerDisposable?.dispose()
    }

    /**
     * An id expires only when strictly more than timeout has passed at a tick. With the default
     * 1000 ms, a message registered 300 ms before a tick shows 300 ms at that tick, then 1300 ms
     * at the next tick, and fires. The entry is removed before listeners are notified, so each
     * registration is reported at most once.
     */
    private fun checkForTimeout() {
        for (key in messageTimestamps.keys) {
            val timestamp = messageTimestamps[key]

            if (timestamp != null) {
                if (System.currentTimeMillis() - timestamp > timeout) {
                    Timber.d("Timeout message response, id: ${key}")
                    messageTimestamps.remove(key)
                    listeners.forEach { it.onMessageTimeOuted(key) }
                }
            }
        }
    }
}
