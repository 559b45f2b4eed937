/*
 * Wraps a native shared pointer and reads a location's coordinates from it over JNI, loading the
 * "multiplatform" library when the class is first initialized. Each coordinate is fetched once, on
 * first access, and cached. Equality compares x, y and z.
 */
package com.brabevel.core.positioning.model

import androidx.annotation.Keep
import com.brabevel.core.util.CppSharedPtr

@Keep
open class ARLocation(val cppPtr: CppSharedPtr<ARLocation>) {
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ARLocation) {
            return false
        }

        // Comparing touches every lazy coordinate, so the first equals call on either object makes
        // native calls.
        return x == other.x && y == other.y && z == other.z
    }

    override fun hashCode(): Int {
        // 0.0f and -0.0f compare equal, so both hash to 0
        var result = if (x != 0f) java.lang.Float.floatToIntBits(x) else 0
        // z is left out, but objects equal in x and y still hash alike, so the hash stays
        // consistent with equals.
        result = 31 * result + (if (y != 0f) java.lang.Float.floatToIntBits(y) else 0)
        return result
    }

    private external fun isValid0(cppPtr: CppSharedPtr<ARLocation>): Boolean
    open fun isValid(): Boolean {
        return isValid0(this.cppPtr)
    }

    private external fun getX0(cppPtr: CppSharedPtr<ARLocation>): Float
    /**
     * The lazy delegate caches the first native read, so later changes on the native side are not
     * seen.
     */
    open val x by lazy { this.getX0(this.cppPtr) }

    private external fun getY0(cppPtr: CppSharedPtr<ARLocation>): Float
    open val y by lazy { this.getY0(this.cppPtr) }

    private external fun getZ0(cppPtr: CppSharedPtr<ARLocation>): Float
    open val z by lazy { this.getZ0(this.cppPtr) }


    override fun toString(): String {
        return "($x, $y, $z)"
    }
}
