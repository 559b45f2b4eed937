// Stand-in for a marker on the map.
package com.brabevel.core.map.models

class PTRMapViewMarker(
    val identifier: String?,
    val lat: Double,
    val lon: Double,
    val title: String,
    val showsTitle: Boolean,
)
