// Stand-in for the positioning SDK's site: what its server sends, buildings and POIs included.
package com.brabevel.core.management.models

import com.brabevel.core.poi.models.Poi

class Site(val internalIdentifier: Int, val externalIdentifier: String, val title: String) {
    val buildings = mutableListOf<Building>()
    val pois = mutableListOf<Poi>()

    fun hasSameInternalIdentifier(other: Site?): Boolean = other?.internalIdentifier == internalIdentifier
}
