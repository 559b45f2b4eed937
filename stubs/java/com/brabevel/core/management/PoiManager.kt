// Stand-in for the positioning SDK's POI manager, over the POIs that come with each site.
package com.brabevel.core.management

import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer

class PoiManager(private val positionManager: PositionManager) {

    fun getPoiByIdentifier(site: Site, identifier: String): Poi? = site.pois.firstOrNull { it.id == identifier }

    /** The site's POIs of the given types; sorted, the nearest to the current position first. */
    fun getPois(site: Site, types: List<String>, sortByDistance: Boolean): PoiContainer {
        val pois = site.pois.filter { it.type in types }
        val position = positionManager.currentCalculatedLocation
        if (!sortByDistance || position == null) return PoiContainer(pois)
        return PoiContainer(pois.sortedBy { position.distanceTo(it.location) })
    }
}
