// Stand-in for the map widget's configuration.
package com.brabevel.core.map.viewmodels

class PTRMapWidgetConfiguration {
    var routeSummaryEnabled = true

    companion object {
        @JvmStatic
        fun defaultConfiguration() = PTRMapWidgetConfiguration()
    }
}
