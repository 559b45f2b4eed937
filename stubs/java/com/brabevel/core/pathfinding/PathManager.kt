// Stand-in for the positioning SDK's path manager. A path leads from its start through each
// destination in turn; none can be made when a point lies on no level or in another site.
package com.brabevel.core.pathfinding

import com.brabevel.core.management.PositionManager
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation

class PathManager(private val positionManager: PositionManager) {

    @Volatile
    var currentMode = PathFindingMode.NORMAL

    fun calculatePath(source: Poi, destinations: List<Poi>): Path? =
        pathBetween(source.location, destinations.map { it.location })

    /** A session from the user's current position; none without a valid position. */
    @JvmName("startPathSessionToPois")
    fun startPathSession(destinations: List<Poi>): PathSession? = startPathSession(destinations.map { it.location })

    fun startPathSession(destinations: List<CalculatedLocation>): PathSession? {
        val position = positionManager.currentCalculatedLocation ?: return null
        return pathBetween(position, destinations)?.let { PathSession(it) }
    }

    private fun pathBetween(start: CalculatedLocation, destinations: List<CalculatedLocation>): Path? {
        val locations = listOf(start) + destinations
        if (destinations.isEmpty() || locations.any { !it.isValid || !it.site!!.hasSameInternalIdentifier(start.site) }) return null
        return Path(locations, currentMode)
    }
}
