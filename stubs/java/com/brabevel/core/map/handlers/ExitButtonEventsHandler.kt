// Stand-in for the map widget's exit button handler: by default, exit ends the route shown.
package com.brabevel.core.map.handlers

import android.widget.TextView
import com.brabevel.core.map.views.PTRMapWidgetFragment

open class ExitButtonEventsHandler {
    open fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {
        mapWidget.mapFragment.currentPath = null
    }
}
