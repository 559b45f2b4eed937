// Stand-in for the positioning SDK's building.
package com.brabevel.core.management.models

class Building(val site: Site, val externalIdentifier: String, val title: String) {
    val levels = mutableListOf<Level>()
}
