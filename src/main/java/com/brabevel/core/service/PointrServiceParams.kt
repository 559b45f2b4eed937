/*
 * Holds a title, a description, an icon resource id and an activity class, and converts them to
 * and from JSON through a shared Gson instance with a custom type adapter. It also converts them
 * to and from an Android Parcel. The read order in the private constructor must match the write
 * order in writeToParcel: two strings, an int, then the serializable class.
 */
package com.brabevel.core.service

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.GsonBuilder

@Suppress("PLUGIN_WARNING")
@Keep
data class PointrServiceParams(
        val title: String,
        val description: String,
        val smallIconRes: Int,
        val targetActivity: Class<out Activity>
) : Parcelable {

    /**
     * The !! casts throw if the parcel holds null strings or a null class, so only parcels written
     * by writeToParcel should reach here.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readSerializable()!! as Class<out Activity>
    )

    companion object {

        @JvmField
        val gson = GsonBuilder()
                .registerTypeAdapter(PointrServiceParams::class.java, PointrServiceParamsAdapter())
                .create()

        @JvmField
        val CREATOR: Parcelable.Creator<PointrServiceParams> = PointrServiceParamsCreator()

        @JvmStatic
        fun deserialize(json: String): PointrServiceParams {
            return json.deserializePointrServicesParams()
        }
    }

    fun serialize(): String {
        // Passing the class explicitly makes Gson use the adapter registered for this type.
        return gson.toJson(this, PointrServiceParams::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(smallIconRes)
        parcel.writeSerializable(targetActivity)
    }

    override fun describeContents(): Int {
        // 0 declares no file descriptors in the parcel.
        return 0
    }
}
