/*
 * Runs jobs either on a background HandlerThread or on the main looper. The background thread is
 * created on the first background post and torn down by cancelJobs, after which a later post
 * starts a new one. startBackgroundThread and cancelJobs share the instance lock, which guards the
 * thread and its handler.
 */
package com.brabevel.core.util

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

class PointrExecutor(
        private val handlerThreadName: String,
        private val priority: Int = 10) {

    /**
     * Bound to the main looper, so runOnUiThread always queues the job, even when called on the
     * main thread; it never runs inline.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    private var backgroundHandlerThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    @Synchronized
    private fun startBackgroundThread() {
        // The null check makes repeated calls reuse the running thread.
        if (backgroundHandlerThread == null) {
            backgroundHandlerThread = HandlerThread(handlerThreadName, priority).apply { start() }
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // never built on a null looper.
            backgroundHandler = backgroundHandlerThread!!.looper.let { Handler(it) }
        }
    }

    /**
     * After this, the next runOnBackground call starts a fresh thread; jobs queued on the old one
     * are dropped. Synchronized with startBackgroundThread, so a post can't start a thread between
     * the resets below and lose its handler.
     */
    @Synchronized
    fun cancelJobs() {
        if (backgroundHandlerThread != null && backgroundHandlerThread!!.isAlive) {
            // interrupt only sets a flag; a job already running keeps going unless it checks that
            // flag.
            backgroundHandlerThread?.interrupt()
            backgroundHandlerThread?.quitSafely()
        }

        backgroundHandlerThread = null
        // Clears pending jobs, including delayed ones, from the old handler's queue.
        backgroundHandler?.removeCallbacksAndMessages(null)
        backgroundHandler = null
    }

    fun runOnBackground(job: Runnable) {
        startBackgroundThread()
        // The safe call skips posting if the handler has been cleared by then.
        backgroundHandler?.post(job)
    }

    fun runOnBackgroundDelayed(delayInMillis: Long, job: Runnable) {
        startBackgroundThread()
        backgroundHandler?.postDelayed(job, delayInMillis)
    }

    fun runOnUiThread(job: Runnable) {
        uiHandler.post(job)
    }

    internal fun runOnUiThreadDelayed(delayInMillis: Long, job: Runnable) {
        uiHandler.postDelayed(job, delayInMillis)
    }

    companion object {

        fun isUiThread(): Boolean {
            // Looper.isCurrentThread needs API 23; older versions compare the thread objects
            // directly.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Looper.getMainLooper().isCurrentThread
            } else {
                Thread.currentThread() == Looper.getMainLooper().thread
            }
        }
    }
}
