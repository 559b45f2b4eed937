// Stand-in for the positioning SDK's level of a building.
package com.brabevel.core.management.models

class Level(val building: Building, val index: Int, val title: String)
