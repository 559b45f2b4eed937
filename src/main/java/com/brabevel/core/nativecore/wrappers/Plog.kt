package com.brabevel.core.nativecore.wrappers

import android.util.Log

/**
 * The SDK's log. Errors are always written; warnings from WARNING on; info and verbose messages
 * at VERBOSE only. The level comes from the PTRParams that the SDK is created with.
 */
object Plog {

    enum class LogLevel { ERROR, WARNING, VERBOSE }

    private const val TAG = "Pointr"

    var level = LogLevel.VERBOSE

    @JvmStatic
    fun e(message: String?) = write(LogLevel.ERROR, Log.ERROR, message)

    @JvmStatic
    fun w(message: String?) = write(LogLevel.WARNING, Log.WARN, message)

    @JvmStatic
    fun i(message: String?) = write(LogLevel.VERBOSE, Log.INFO, message)

    @JvmStatic
    fun v(message: String?) = write(LogLevel.VERBOSE, Log.VERBOSE, message)

    private fun write(least: LogLevel, priority: Int, message: String?) {
        if (level >= least) Log.println(priority, TAG, message ?: "null")
    }
}
