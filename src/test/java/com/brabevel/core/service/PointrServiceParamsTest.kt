/*
 * Round-trips one PointrServiceParams through JSON and through a Parcel, and compares the result
 * with the original using equals.
 */
package com.brabevel.core.service

import android.os.Parcel
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointrServiceParamsTest {
    private val params = PointrServiceParams("Positioning", "Finds you indoors", 42, AppCompatActivity::class.java)

    @Test
    fun survivesJson() {
        assertEquals(params, PointrServiceParams.deserialize(params.serialize()))
    }

    @Test
    fun survivesAParcel() {
        val parcel = Parcel.obtain()
        params.writeToParcel(parcel, 0)
        // Rewinds the parcel so that reading starts at the first field written.
        parcel.setDataPosition(0)
        assertEquals(params, PointrServiceParams.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
