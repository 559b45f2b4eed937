// Stand-in for the positioning SDK's path: the points it leads through, from its start to its
// last destination, in the mode it was found in.
package com.brabevel.core.pathfinding

import com.brabevel.core.positioning.model.CalculatedLocation

class Path(val locations: List<CalculatedLocation>, val mode: PathFindingMode) {
    val lengthInMeters: Float
        get() = locations.zipWithNext { from, to -> from.distanceTo(to) }.sum()
}
