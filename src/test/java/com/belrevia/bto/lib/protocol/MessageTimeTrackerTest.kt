/*
 * Checks that MessageTimeTrackerImpl reports a late registered message only while a listener is
 * attached, and reports each one once. The computation scheduler is replaced by a TestScheduler,
 * so the tracker's polling runs only when the test advances virtual time. A short real sleep comes
 * before each advance, so the elapsed time has passed the zero timeout.
 */
package com.belrevia.bto.lib.protocol

import com.belrevia.bto.lib.protocol.timetracking.MessageTimeTracker
import com.belrevia.bto.lib.protocol.timetracking.MessageTimeTrackerImpl
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageTimeTrackerTest {
    private val scheduler = TestScheduler()
    /**
     * Holds every id passed to the listener, in call order, so a message reported twice would show
     * up as a repeated entry.
     */
    private val timedOut = mutableListOf<Int>()
    private val listener = object : MessageTimeTracker.Listener {
        override fun onMessageTimeOuted(messageId: Int) {
            timedOut += messageId
        }
    }

    /**
     * Clears the scheduler handler so later tests get the real computation scheduler again.
     */
    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun eachLateMessageIsReportedOnceWhileListened() {
        // Must be set before the tracker is built, so any computation scheduler it asks for is the
        // virtual one.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val tracker = MessageTimeTrackerImpl(timeout = 0)
        tracker.registerMessage(1)
        tracker.registerMessage(2)
        tracker.registerMessage(3)
        // Message 2 is removed before it can time out, so only 1 and 3 can be reported.
        tracker.unRegisterMessage(2)
        Thread.sleep(5)
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(emptyList<Int>(), timedOut) // no listener, no polling

        tracker.addListener(listener)
        // Two separate one-second ticks. If a late message were reported on each poll, ids would
        // repeat and the assertion would fail.
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        // Sorted because the order of reports is not part of the check.
        assertEquals(listOf(1, 3), timedOut.sorted())

        tracker.removeListener(listener)
        tracker.registerMessage(4)
        Thread.sleep(5)
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        // Message 4 is late, but no listener is attached any more, so the count stays at the two
        // earlier reports.
        assertEquals(2, timedOut.size)
    }
}
