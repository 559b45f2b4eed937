/*
 * Tests PointrExecutor with a named background thread. Background jobs complete
 * CompletableFutures, which the test thread reads with a 5 s timeout. UI jobs and delays depend on
 * the Robolectric main looper, which the test advances by hand. The tests cover which thread runs
 * a job, when a delayed job fires, and how cancelJobs drops a queued job and replaces the thread.
 */
package com.brabevel.core.util

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointrExecutorTest {
    private val executor = PointrExecutor("positioning")

    private fun backgroundThread(): Thread {
        val thread = CompletableFuture<Thread>()
        executor.runOnBackground { thread.complete(Thread.currentThread()) }
        // The timeout turns a job that never runs into a TimeoutException instead of a hung test.
        return thread.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun runsJobsOnItsBackgroundThreadAndOnTheUiThread() {
        val background = CompletableFuture<Boolean>()
        executor.runOnBackground { background.complete(PointrExecutor.isUiThread()) }
        assertFalse(background.get(5, TimeUnit.SECONDS))
        // The thread is expected to carry the name passed to the constructor.
        assertEquals("positioning", backgroundThread().name)

        var onUi = false
        executor.runOnUiThread { onUi = PointrExecutor.isUiThread() }
        // The test itself runs on the main thread, yet onUi is still false, so the job was posted
        // rather than run inline.
        assertFalse(onUi)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onUi)
    }

    /** Delays run on Android's clock, which the test moves on. */
    private fun advanceClock(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // The job that falls due runs on the background thread, so this real-time pause gives it
        // time to finish before the caller checks it.
        Thread.sleep(100)
    }

    @Test
    fun runsDelayedJobsAfterTheirDelay() {
        val ran = CompletableFuture<Boolean>()
        executor.runOnBackgroundDelayed(300) { ran.complete(true) }
        advanceClock(299)
        assertFalse(ran.isDone)
        // 299 + 1 reaches exactly the 300 ms delay, so a job is expected to run once its due time
        // is reached.
        advanceClock(1)
        assertTrue(ran.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun cancelDropsQueuedJobsAndTheNextJobStartsAFreshThread() {
        val first = backgroundThread()
        val dropped = CompletableFuture<Boolean>()
        executor.runOnBackgroundDelayed(200) { dropped.complete(true) }
        executor.cancelJobs()
        // After cancelJobs, the next job is expected to run on a different Thread object.
        assertNotEquals(first, backgroundThread())
        // 400 ms is well past the dropped job's 200 ms delay, so if the job were still queued it
        // would have run by now.
        advanceClock(400)
        assertFalse(dropped.isDone)
        assertFalse(first.isAlive)
    }
}
