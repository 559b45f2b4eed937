package com.brabevel.cordova.pointr.core.models

import com.google.gson.annotations.SerializedName

/**
 * Keys are fixed with SerializedName, so renaming a property never changes its JSON field name.
 * Every property has a default, so Gson builds through the no-argument constructor and a field
 * missing from the JSON keeps its default instead of null.
 */
data class Location(
    @SerializedName("latitude")
    var latitude: Double = 0.0,
    @SerializedName("longitude")
    var longitude: Double = 0.0,
    @SerializedName("levelIndex")
    var levelIndex: Int = 0,
    @SerializedName("buildingExternalIdentifier")
    var buildingExternalIdentifier: String = "",
    @SerializedName("siteExternalIdentifier")
    var siteExternalIdentifier: String = "",
    @SerializedName("poiInternalIdentifier")
    var poiInternalIdentifier: String = "",
    @SerializedName("title")
    var title: String = ""
)
