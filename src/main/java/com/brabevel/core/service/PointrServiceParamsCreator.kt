package com.brabevel.core.service

import android.os.Parcel
import android.os.Parcelable

/**
 * Builds [PointrServiceParams] through its private Parcel constructor, which reads the fields in
 * the order writeToParcel writes them.
 */
class PointrServiceParamsCreator : Parcelable.Creator<PointrServiceParams> {

    private val fromParcel = PointrServiceParams::class.java
        .getDeclaredConstructor(Parcel::class.java)
        .apply { isAccessible = true }

    override fun createFromParcel(parcel: Parcel): PointrServiceParams = fromParcel.newInstance(parcel)

    override fun newArray(size: Int): Array<PointrServiceParams?> = arrayOfNulls(size)
}
