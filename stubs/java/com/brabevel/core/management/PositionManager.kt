// Stand-in for the positioning SDK's position manager. The device stand-in (a test) reports the
// positions that the SDK would calculate from its sensors.
package com.brabevel.core.management

import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.concurrent.CopyOnWriteArrayList

class PositionManager {

    interface Listener {
        fun onPositionManagerCalculatedLocation(calculatedLocation: CalculatedLocation)
        fun onPositionManagerPositionIsLost() {}
        fun onPositionManagerPositionIsFading() {}
        fun onPositionManagerPositioningServiceStateChangedTo(positioningServiceState: PositioningTypes.PositioningServiceState) {}
        fun onPositionManagerDetectedPositionLevelChange(level: Level) {}
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    @Volatile
    var currentCalculatedLocation: CalculatedLocation? = null
        private set

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The device's input: a newly calculated position. */
    fun reportCalculatedLocation(location: CalculatedLocation) {
        currentCalculatedLocation = location
        listeners.forEach { it.onPositionManagerCalculatedLocation(location) }
    }
}
