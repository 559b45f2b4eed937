// Stand-in for the map widget's event listener.
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.map.views.PTRMapFragment

interface MapEventsListener {
    fun mapDidEndLoading(mapFragment: PTRMapFragment)
}
