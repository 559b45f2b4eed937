// Stand-in for the SDK's map widget, which draws the map with a renderer this project can't have.
// It is a Fragment in the given container that shows in plain text what the map would show: the
// site, building and level, POI details, the highlighted POI, the zoom, the markers of the level,
// the route and, when the configuration enables it, its summary, with an exit button while a
// route shows. After each show it calls the completion and the listeners' mapDidEndLoading.
package com.brabevel.core.map.views

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.handlers.ExitButtonEventsHandler
import com.brabevel.core.map.handlers.TrackingModeEventsHandler
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.pathfinding.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

class PTRMapWidgetFragment : Fragment() {

    private var configuration = PTRMapWidgetConfiguration.defaultConfiguration()
    var trackingModeEventsHandler: TrackingModeEventsHandler? = null
    private var exitButtonEventsHandler = ExitButtonEventsHandler()
    private val listeners = CopyOnWriteArrayList<MapEventsListener>()
    val mapFragment = PTRMapFragment { render() }

    private var site: Site? = null
    private var building: Building? = null
    private var level: Level? = null
    private var missing: String? = null
    private var details: Poi? = null
    private val annotations = mutableListOf<Pair<PTRMapViewMarker, Level>>()

    private var textView: TextView? = null
    private var exitButton: Button? = null

    private val positionListener = object : PositionManager.Listener {
        override fun onPositionManagerCalculatedLocation(calculatedLocation: CalculatedLocation) {
            Handler(Looper.getMainLooper()).post {
                trackingModeEventsHandler?.handleUserLocationDetected(calculatedLocation.isValid)
            }
        }
    }

    fun show(fragmentManager: FragmentManager, containerId: Int): PTRMapWidgetFragment {
        fragmentManager.beginTransaction().replace(containerId, this).commitNow()
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Pointr.getPointr()?.positionManager?.addListener(positionListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(requireContext()).also { textView = it }
        val exit = Button(requireContext()).also { exitButton = it }
        exit.text = "Exit"
        exit.setOnClickListener { exitButtonEventsHandler.onExitClicked(this, exit) }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(text)
            addView(exit)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = render()

    override fun onDestroy() {
        Pointr.getPointr()?.positionManager?.removeListener(positionListener)
        super.onDestroy()
    }

    fun addListener(listener: MapEventsListener) {
        listeners.addIfAbsent(listener)
    }

    fun setExitButtonEventsHandler(handler: ExitButtonEventsHandler) {
        exitButtonEventsHandler = handler
    }

    fun showSite(siteExternalIdentifier: String) {
        val site = Pointr.getPointr()?.siteManager?.getSite(siteExternalIdentifier)
        if (site == null) showMap(missing = "site $siteExternalIdentifier") else showSite(site)
    }

    fun showSite(site: Site) = showMap(site)

    fun showBuilding(siteExternalIdentifier: String, buildingExternalIdentifier: String) {
        val building = findBuilding(siteExternalIdentifier, buildingExternalIdentifier)
        if (building == null) showMap(missing = "building $buildingExternalIdentifier") else showBuilding(building)
    }

    fun showBuilding(building: Building, completion: (() -> Unit)? = null) =
        showMap(building.site, building, building.levels.firstOrNull(), completion = completion)

    fun showLevel(siteExternalIdentifier: String, buildingExternalIdentifier: String, levelIndex: Int) {
        val level = findBuilding(siteExternalIdentifier, buildingExternalIdentifier)?.levels?.firstOrNull { it.index == levelIndex }
        if (level == null) showMap(missing = "level $levelIndex of $buildingExternalIdentifier") else showLevel(level)
    }

    fun showLevel(level: Level, completion: (() -> Unit)? = null) =
        showMap(level.building.site, level.building, level, completion = completion)

    fun showPoiDetails(poi: Poi) {
        val level = poi.location.level!!
        showMap(level.building.site, level.building, level, details = poi)
    }

    fun showPathFinding(pathSession: PathSession) {
        mapFragment.currentPath = pathSession.path
        showLevel(pathSession.path.locations.first().level!!)
    }

    fun addAnnotation(marker: PTRMapViewMarker, level: Level) {
        annotations += marker to level
        render()
    }

    fun removeAllAnnotations() {
        annotations.clear()
        render()
    }

    private fun findBuilding(siteExternalIdentifier: String, buildingExternalIdentifier: String): Building? =
        Pointr.getPointr()?.siteManager?.getBuilding(buildingExternalIdentifier)
            ?.takeIf { it.site.externalIdentifier == siteExternalIdentifier }

    private fun showMap(
        site: Site? = null,
        building: Building? = null,
        level: Level? = null,
        missing: String? = null,
        details: Poi? = null,
        completion: (() -> Unit)? = null,
    ) {
        this.site = site
        this.building = building
        this.level = level
        this.missing = missing
        this.details = details
        render()
        completion?.invoke()
        listeners.forEach { it.mapDidEndLoading(mapFragment) }
    }

    private fun render() {
        val text = textView ?: return
        val path = mapFragment.currentPath
        val destination = path?.locations?.last()
        text.text = (listOfNotNull(
            missing?.let { "Not found: $it" },
            site?.let { "Site: ${it.title}" },
            building?.let { "Building: ${it.title}" },
            level?.let { "Level: ${it.title}" },
            details?.let { "Details: ${it.name}" },
            mapFragment.highlightedPoi?.let { "Highlighted: ${it.name}" },
            mapFragment.zoomedTo?.let { "Zoom ${mapFragment.maximumZoomLevel} at ${it.lat}, ${it.lon}" },
            destination?.let { "Route to ${it.lat}, ${it.lon} on ${it.level?.title}" },
            path?.takeIf { configuration.routeSummaryEnabled }?.let { "Route summary: ${it.lengthInMeters.roundToInt()} m, ${it.mode}" },
            "Following the user".takeIf { mapFragment.isFollowingUser },
        ) + annotations.filter { it.second == level }.map { (marker, _) ->
            "Marker: " + if (marker.showsTitle) marker.title else "${marker.lat}, ${marker.lon}"
        }).joinToString("\n")
        exitButton?.visibility = if (path != null) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(configuration: PTRMapWidgetConfiguration) =
            PTRMapWidgetFragment().also { it.configuration = configuration }
    }
}
