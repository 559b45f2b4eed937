/*
 * Sets each Plog level in turn, logs once through each of the four methods, and checks what
 * Robolectric's ShadowLog recorded under the "Pointr" tag. The level is reset afterwards because
 * Plog is one shared object.
 */
package com.brabevel.core.nativecore.wrappers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlogTest {

    @After
    fun resetLevel() {
        Plog.level = Plog.LogLevel.VERBOSE
    }

    @Test
    fun writesWhatTheLevelLetsThrough() {
        for (level in Plog.LogLevel.values()) {
            Plog.level = level
            Plog.e("e-$level")
            Plog.w("w-$level")
            Plog.i("i-$level")
            Plog.v("v-$level")
        }
        // ERROR lets only e through, WARNING adds w, and VERBOSE lets all four through.
        assertEquals(listOf("e-ERROR", "e-WARNING", "w-WARNING", "e-VERBOSE", "w-VERBOSE", "i-VERBOSE", "v-VERBOSE"),
                ShadowLog.getLogsForTag("Pointr").map { it.msg })
    }
}
