// Stand-in for the SDK's map renderer, which this project can't have: it keeps what the map would
// draw (route, highlighted POI, zoom, the user followed) and has the widget show it as text.
package com.brabevel.core.map.views

import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.pathfinding.Path
import com.brabevel.core.poi.models.Poi

class PTRMapFragment internal constructor(private val onChange: () -> Unit) {

    var maximumZoomLevel = 22.0

    var currentPath: Path? = null
        set(value) {
            field = value
            onChange()
        }

    internal var isFollowingUser = false
        set(value) {
            field = value
            onChange()
        }

    internal var highlightedPoi: Poi? = null
    internal var zoomedTo: GeoPoint? = null

    fun highlightPoi(poi: Poi) {
        highlightedPoi = poi
        onChange()
    }

    /** Zooms in as far as the map allows. */
    fun zoomToLocation(point: GeoPoint) {
        zoomedTo = point
        onChange()
    }
}
