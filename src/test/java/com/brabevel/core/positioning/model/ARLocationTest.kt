/*
 * Builds ARLocation objects from handles made by the native test stub and checks their
 * coordinates, validity, text form, equality and hash codes. Equality goes by x, y and z only.
 */
package com.brabevel.core.positioning.model

import com.brabevel.core.NativeCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ARLocationTest {
    private fun location(x: Float, y: Float, z: Float, valid: Boolean = true) = ARLocation(NativeCore.arLocation(x, y, z, valid))

    @Test
    fun readsItsCoordinatesFromTheNativeCore() {
        val location = location(1.5f, -2f, 3f)
        assertEquals(listOf(1.5f, -2f, 3f), listOf(location.x, location.y, location.z))
        assertTrue(location.isValid())
        assertFalse(location(1.5f, -2f, 3f, valid = false).isValid())
        // Coordinates print in Float's own format, so -2f appears as "-2.0".
        assertEquals("(1.5, -2.0, 3.0)", location.toString())
    }

    @Test
    fun equalityGoesByCoordinates() {
        // Validity plays no part in equality.
        assertEquals(location(1f, 2f, 3f), location(1f, 2f, 3f, valid = false))
        assertNotEquals(location(1f, 2f, 3f), location(1f, 2f, 4f))
        // The hashes for z = 3 and z = 4 are expected to match, so the hash does not tell these
        // two apart.
        assertEquals(location(1f, 2f, 3f).hashCode(), location(1f, 2f, 4f).hashCode())
        // Negative zero counts as equal to zero, and its hash matches too.
        assertEquals(location(0f, 0f, 0f), location(-0f, -0f, 0f))
        assertEquals(location(0f, 0f, 0f).hashCode(), location(-0f, -0f, 0f).hashCode())
    }
}
