// Stand-in for the map widget's tracking handler: by default, the map follows the user while
// their location is valid.
package com.brabevel.core.map.handlers

import com.brabevel.core.map.views.PTRMapWidgetFragment

open class TrackingModeEventsHandler(private val mapWidget: PTRMapWidgetFragment) {
    open fun handleUserLocationDetected(isValidLocation: Boolean) {
        mapWidget.mapFragment.isFollowingUser = isValidLocation
    }
}
