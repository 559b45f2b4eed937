// Stand-in for the positioning SDK's location: a point on the globe and, when known, the site,
// building and level it lies on.
package com.brabevel.core.positioning.model

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site

class CalculatedLocation(
    val lat: Double,
    val lon: Double,
    val site: Site?,
    val building: Building?,
    val level: Level?,
) {
    /** Placed on a level of a building of a site. */
    val isValid: Boolean
        get() = site != null && building != null && level != null

    /** A real point on the globe. */
    val isGeoValid: Boolean
        get() = lat in -90.0..90.0 && lon in -180.0..180.0

    fun distanceTo(other: CalculatedLocation): Float {
        val result = FloatArray(1)
        android.location.Location.distanceBetween(lat, lon, other.lat, other.lon, result)
        return result[0]
    }
}
