package com.brabevel.core.util

import androidx.annotation.Keep

/**
 * Handle on an object that the native core owns. T names the Kotlin type that the object stands
 * behind; the native core reads [nativeHandle] back when the handle is passed to it.
 */
@Keep
class CppSharedPtr<T>(val nativeHandle: Long)
