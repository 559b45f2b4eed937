/*
 * Shows the indoor map for a running Pointr instance and, based on the launching intent's action
 * string and extras, opens a site, building or level, highlights a POI or shows its details, or
 * draws a route. onCreate wires the managers, the permission chain and the map widget, then
 * dispatches on the action. Most actions run their handler at once, while CLEAR_PATH is stored in
 * pendingAction and runs only after showMap has loaded the first building. Map changes are posted
 * to a Handler on the main looper, and the deferred action runs on a one-thread executor. Each
 * action handler checks its extras step by step and falls back to a wider view (site, building or
 * level) when a lookup fails.
 */
package com.brabevel.cordova.pointr.core.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import capacitor.android.plugins.R
import com.google.gson.Gson
import com.brabevel.cordova.pointr.core.models.Location
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.map.handlers.ExitButtonEventsHandler
import com.brabevel.core.map.handlers.TrackingModeEventsHandler
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.site.SiteManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registers itself as a PointrListener so that a switch of the SDK state to RUNNING reloads the
 * default map through showMap.
 */
class MapActivity : AppCompatActivity(), PointrListener {

    /**
     * Set from the Pointr singleton in onCreate. The managers below are all taken from it and stay
     * uninitialized when onCreate returns early because the SDK is not running.
     */
    private lateinit var pointr: Pointr
    private lateinit var positionManager: PositionManager
    private lateinit var siteManager: SiteManager
    private lateinit var pathManager: PathManager
    private lateinit var permissionManager: PermissionManager
    private lateinit var poiManager: PoiManager

    /**
     * Main-looper handler created in onCreate after the widget fragment exists. Posts made through
     * handler?. while it is null are silently skipped, which is why several methods create it if
     * null before posting.
     */
    var handler: Handler? = null
    /**
     * Owns the map and every view change. It is set to null in onDestroy, so callbacks that run
     * later and use the safe call do nothing.
     */
    var mapWidgetFragment: PTRMapWidgetFragment? = null
    /**
     * Single worker thread, so deferred actions run one at a time and in submission order. It is
     * shut down in onDestroy.
     */
    val backgroundThread: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Work deferred until showMap's building has finished loading. It runs once and is then reset
     * to a no-op, and only the CLEAR_PATH branch stores real work here.
     */
    var pendingAction: () -> Unit = { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        // Before using the pointr instance, we must check its state
        pointr = Pointr.getPointr()!!
        // The !! throws if the SDK instance does not exist. A non-running state instead logs and
        // returns, leaving only the layout, with no listener, managers, widget or handler set.
        if (pointr.state != Pointr.State.RUNNING) {
            Plog.w("PointrPlugin ->  Pointr must be running for this activity to be started. Please call Pointr.startmethods before using this.")
            return
        }
        // Registering only after the state check means a launch that returned early never receives
        // onStateUpdated.
        pointr.addListener(this)

        // Let's first retrieve the managers from Pointr 
        poiManager = pointr.poiManager!!
        // Each manager is asserted non-null, so a missing one throws here rather than at first
        // use.
        siteManager = pointr.siteManager!!
        positionManager = pointr.positionManager!!
        pathManager = pointr.pathManager!!
        permissionManager = pointr.permissionManager!!

        // The permission manager offers the following permission requests and checks:
        // - request location permission
        // - check location permission
        // - request bluetooth permission
        // - check bluetooth permission
        // Location permission is requested first; Bluetooth permission is requested afterwards in onRequestPermissionsResult.
        if (!permissionManager.hasLocationPermissionWhileInUse) {
            // Request code 1 marks the location request. onRequestPermissionsResult uses it to
            // chain the Bluetooth request, so only one system dialog is shown at a time.
            permissionManager.requestLocationPermissionForWhileInUse(this, 1)
        } else if (!permissionManager.hasBluetoothPermission) {
            // Code 2 is used only for Bluetooth, and its result ends the chain.
            permissionManager.requestBluetoothPermission(this, 2)
        }

        // We use the PointrMapWidgetFragment to initialise the map and handle it easily.
        // The configuration is set before showing the widget fragment in the container.
        var configuration = PTRMapWidgetConfiguration.defaultConfiguration()
        // Read from the companion flag once per launch, so setRouteSummaryHidden must be called
        // before the activity starts to take effect. For example, setRouteSummaryHidden(true)
        // gives routeSummaryEnabled = false here.
        configuration.routeSummaryEnabled = !shouldHideRouteSummaryView // hide route summary if requested

        // show places the fragment in R.id.fragment_container and returns it, and the reference is
        // kept for all later map calls.
        mapWidgetFragment = PTRMapWidgetFragment.newInstance(configuration).show(supportFragmentManager, R.id.fragment_container)

        // Handlers change the behaviour of the widget on specific triggers or actions.
        // Detected user locations are always reported as invalid:
        mapWidgetFragment?.trackingModeEventsHandler = object : TrackingModeEventsHandler(mapWidgetFragment!!) {
            override fun handleUserLocationDetected(isValidLocation: Boolean) {
                super.handleUserLocationDetected(false)
            }
        }

        this.mapWidgetFragment?.addListener(object : MapEventsListener {
            override fun mapDidEndLoading(mapFragment: PTRMapFragment) {
                // The zoom cap is applied in the load-finished callback, so it is set on a map
                // fragment that already exists.
                mapFragment.maximumZoomLevel = 20.0
            }
        })

        // Created before dispatch so every action handler below can post to the main looper.
        handler = Handler(mainLooper)
        // Cleared before dispatch so only the branch taken below can set a deferred action.
        pendingAction = { }

        // The intent action must equal the companion string values, for example
        // ACTION_SHOW_ROUTE_TO_CAR for SHOW_PATHFINDING_TO_LOCATION. Branches that return skip
        // showMap, so those actions never load the default building. CLEAR_PATH and unknown or
        // absent actions fall through to showMap.
        intent.action?.let {
            when (intent.action) {
                SHOW_SITE -> {
                    // Returning the Unit result of the handler ends onCreate right after the
                    // action has been handled.
                    return showSiteMap()
                }
                CLEAR_PATH -> {
                    // Deferred so the path is cleared only after showMap's building has loaded.
                    pendingAction =  { clearPathFromMap() }
                }
                SHOW_PATHFINDING_BETWEEN_POIS -> {
                    return showPathfindingBetweenPois()
                }
                SHOW_POI_DETAILS -> {
                    return showPoiDetails()
                }
                SHOW_PATHFINDING_TO_POI -> {
                    return showPathfindingToPoi()
                }
                SHOW_PATHFINDING_TO_LOCATION -> {
                    return showPathfindingToLocation()
                }
                HIGHLIGHT_POI -> {
                    return highlightPoi()
                }
                SHOW_BUILDING -> {
                    return showBuildingMap()
                }
                SHOW_LEVEL -> {
                    return showLevelMap()
                }
                else -> {
                    // SHOW_MAP has no branch of its own, so it reaches here and gets the default
                    // map like any unknown action.
                    Plog.i("PointrPlugin ->  No action set. Will show default map")
                    pendingAction = { }
                }
            }
        } ?: run {
            // Reached when the intent has no action, as with intents built by newIntent.
            Plog.i("PointrPlugin ->  No action set. Will show default map")
            pendingAction = { }
        }

        // Only reached by CLEAR_PATH, by unknown actions or when no action is set.
        showMap()
    }

    /**
     * Runs on the executor thread as the pending action, so it posts back to the main looper
     * before touching the map fragment. Setting currentPath to null is what removes the drawn
     * route.
     */
    private fun clearPathFromMap() {
        Plog.v("PointrPlugin ->  clearPathFromMap")
        handler?.post {
            Plog.v("PointrPlugin ->  clearPathFromMap post handler")
            mapWidgetFragment?.mapFragment?.currentPath = null
        }
    }

    private fun showPathfindingBetweenPois() {
        Plog.v("PointrPlugin ->  showPathfindingBetweenPois")
        // Three extras are needed: the site id, the source POI id and the destination POI id. Only
        // a missing site id closes the activity. Every later failure leaves the site, or the raw
        // site id, shown.
        val siteExternalIdentifier = intent.getStringExtra(site_id_extra_data)
        if (siteExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            finish()
            return
        }

        val site = siteManager.getSite(siteExternalIdentifier)
        if (site == null) {
            Plog.w("PointrPlugin ->  Cannot find site with external id: $siteExternalIdentifier")
            mapWidgetFragment?.showSite(siteExternalIdentifier)
            return
        }

        val sourceLocationExtraData = intent.getStringExtra(source_poi_extra_data)
        if (sourceLocationExtraData == null) {
            Plog.w("PointrPlugin ->  Could not get source poi extra data. Cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        val sourcePoi = poiManager.getPoiByIdentifier(site, sourceLocationExtraData)
        if (sourcePoi == null) {
            Plog.w("PointrPlugin ->  Could not find Poi with identifier: $sourceLocationExtraData - Cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        val destinationLocationExtraData = intent.getStringExtra(destination_poi_extra_data)
        if (destinationLocationExtraData == null) {
            Plog.w("PointrPlugin ->  Could not get destination poi extra data. Cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        val destinationPoi = poiManager.getPoiByIdentifier(site, destinationLocationExtraData)
        if (destinationPoi == null) {
            Plog.w("PointrPlugin ->  Could not find Poi with identifier: $destinationLocationExtraData - cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        // The path is computed from sourcePoi to a one-element destination list. A null result
        // means no path between the two, and the site is shown instead.
        val calculatedPath = pathManager.calculatePath(sourcePoi, listOf(destinationPoi))
        if (calculatedPath == null) {
            Plog.w("PointrPlugin ->  Could not find path between source: ${sourcePoi.name} and destination: ${destinationPoi.name}")
            mapWidgetFragment?.showSite(site)
            return
        }

        // Replaces the widget's exit handling for this route. After the base behaviour runs, the
        // markers and the path added below are removed on the main looper.
        mapWidgetFragment?.setExitButtonEventsHandler(object : ExitButtonEventsHandler() {
            override fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {
                super.onExitClicked(mapWidget, exitButton)
                Plog.v("PointrPlugin ->  showPathfindingBetweenPois exit button clicked")
                handler?.post {
                    mapWidgetFragment?.removeAllAnnotations()
                    mapWidgetFragment?.mapFragment?.currentPath = null
                }
            }
        })

        if (handler == null) handler = Handler(mainLooper)
        // The map steps run in order: switch to the source POI's level, wait for the switch to
        // complete, then after a further 1000 ms add both markers, zoom to the source and draw the
        // path.
        handler?.post {
            Plog.v("PointrPlugin ->  showPathfindingBetweenPois post handler")
            mapWidgetFragment?.let { mapWidget ->

                val level = sourcePoi.location.level!!

                // The level shown is the source POI's level. When the destination lies on another
                // level, its marker is still added for its own level but that level is not shown.
                mapWidget.showLevel(level) {
                    handler?.postDelayed({
                        Plog.v("PointrPlugin ->  showPathfindingBetweenPois post delayed handler")
                        val sourcePoiAnnotation = PTRMapViewMarker(null, sourcePoi.location.lat, sourcePoi.location.lon, sourcePoi.name, true)
                        mapWidgetFragment?.addAnnotation(sourcePoiAnnotation, sourcePoi.location.level!!)
                        Plog.v("PointrPlugin ->  showPathfindingBetweenPois added source poi annotation")

                        val destinationPoiAnnotation = PTRMapViewMarker(null, destinationPoi.location.lat, destinationPoi.location.lon, destinationPoi.name, true)
                        // Each marker is attached to its own POI's level, which may differ from
                        // the level currently displayed.
                        mapWidgetFragment?.addAnnotation(destinationPoiAnnotation, destinationPoi.location.level!!)
                        Plog.v("PointrPlugin ->  showPathfindingBetweenPois added destination poi annotation")
                        mapWidgetFragment?.mapFragment?.zoomToLocation(GeoPoint(sourcePoi.location.lat, sourcePoi.location.lon))
                        Plog.v("PointrPlugin ->  showPathfindingBetweenPois setting current path")
                        mapWidgetFragment?.mapFragment?.currentPath = calculatedPath
                    }, 1000)
                }
            }
        }
    }

    /**
     * Unlike most handlers, a missing site id only logs and returns without finishing, leaving the
     * activity open without loading any map.
     */
    private fun showLevelMap() {
        val siteID = intent.getStringExtra(site_id_extra_data)
        if (siteID == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            return
        }
        val buildingID = intent.getStringExtra(building_id_extra_data)
        if (buildingID == null) {
            Plog.w("PointrPlugin ->  Could not get building external identifier. Will show default level")
            mapWidgetFragment?.showSite(siteID)
            return
        }
        // getIntExtra falls back to 0, so a missing level extra opens level 0 of the given
        // building.
        val levelID = intent.getIntExtra(level_id_extra_data, 0)
        mapWidgetFragment?.showLevel(siteID, buildingID, levelID)
    }

    /**
     * The id is not checked against siteManager; the string goes straight to the widget.
     */
    private fun showSiteMap() {
        val siteExternalIdentifier = intent.getStringExtra(site_id_extra_data)
        if (siteExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            return
        }
        mapWidgetFragment?.showSite(siteExternalIdentifier)
    }

    /**
     * Falls back to the whole site if only the building id is missing, and closes the activity if
     * the site id is missing.
     */
    private fun showBuildingMap() {
        val siteExternalIdentifier = intent.getStringExtra(site_id_extra_data)
        if (siteExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            finish()
            return
        }
        val buildingExternalIdentifier = intent.getStringExtra(building_id_extra_data)
        if (buildingExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get building external identifier. Will show default level")
            mapWidgetFragment?.showSite(siteExternalIdentifier)
            return
        }
        mapWidgetFragment?.showBuilding(siteExternalIdentifier, buildingExternalIdentifier)
    }

    /**
     * Needs the site id and the destination POI id. The path session is given only the destination
     * list.
     */
    private fun showPathfindingToPoi() {
        Plog.v("PointrPlugin ->  showPathfindingToPoi")

        val siteExternalIdentifier = intent.getStringExtra(site_id_extra_data)
        if (siteExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            finish()
            return
        }

        val site = siteManager.getSite(siteExternalIdentifier)
        if (site == null) {
            Plog.w("PointrPlugin ->  Cannot find site with external id: $siteExternalIdentifier")
            mapWidgetFragment?.showSite(siteExternalIdentifier)
            return
        }

        val destinationLocationExtraData = intent.getStringExtra(destination_poi_extra_data)
        if (destinationLocationExtraData == null) {
            Plog.w("PointrPlugin ->  Could not get destination poi extra data. Cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        val destinationPoi = poiManager.getPoiByIdentifier(site, destinationLocationExtraData)
        if (destinationPoi == null) {
            Plog.w("PointrPlugin ->  Could not find Poi with identifier: $destinationLocationExtraData - cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        Plog.v("PointrPlugin ->  Calculating path to poi: ${destinationPoi.name}")
        // Unlike calculatePath in showPathfindingBetweenPois, no source POI is passed here. A null
        // session falls back to the POI's details card.
        val pathSession = pathManager.startPathSession(listOf(destinationPoi))
        if (pathSession != null) {
            Plog.v("PointrPlugin ->  Successfully calculated path")
            if (handler == null) handler = Handler(mainLooper)
            handler?.post {
                Plog.v("PointrPlugin ->  showPathfindingToPoi post handler")
                mapWidgetFragment?.showPathFinding(pathSession)
            }
        } else {
            Plog.v("PointrPlugin ->  Could not calculate path to poi: ${destinationPoi.name}")
            handler?.post {
                mapWidgetFragment?.showPoiDetails(destinationPoi)
            }
        }
    }

    /**
     * Displays the details of the poi that has the given identifier, found in the given site bundle
     */
    private fun showPoiDetails() {
        // The destination POI extra names the POI to show, and the fallback chain matches
        // showPathfindingToPoi.
        Plog.v("PointrPlugin ->  showPoiDetails")

        val siteExternalIdentifier = intent.getStringExtra(site_id_extra_data)
        if (siteExternalIdentifier == null) {
            Plog.w("PointrPlugin ->  Could not get site external identifier.")
            finish()
            return
        }

        val site = siteManager.getSite(siteExternalIdentifier)
        if (site == null) {
            Plog.w("PointrPlugin ->  Cannot find site with external id: $siteExternalIdentifier")
            mapWidgetFragment?.showSite(siteExternalIdentifier)
            return
        }

        val destinationLocationExtraData = intent.getStringExtra(destination_poi_extra_data)
        if (destinationLocationExtraData == null) {
            Plog.w("PointrPlugin ->  Could not get destination poi extra data. Cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        val destinationPoi = poiManager.getPoiByIdentifier(site, destinationLocationExtraData)
        if (destinationPoi == null) {
            Plog.w("PointrPlugin ->  Could not find Poi with identifier: $destinationLocationExtraData - cannot start static route")
            mapWidgetFragment?.showSite(site)
            return
        }

        if (handler == null) handler = Handler(mainLooper)
        handler?.post {
            Plog.v("PointrPlugin ->  showPoiDetails post handler")
            mapWidgetFragment?.showPoiDetails(destinationPoi)
        }
    }

    /*
    * Request permission callback
    * */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results are not inspected. Whether location is granted or denied, the Bluetooth request
        // follows, so a denial does not stop the chain.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 1 is the location request from onCreate. Any other code, including 2, is treated as
        // the end of the chain.
        if (requestCode == 1) {
            // The request was for location permission. Now ask for Bluetooth permission.
            if (!permissionManager.hasBluetoothPermission) {
                permissionManager.requestBluetoothPermission(this, 2)
            }
        } else {
            // All permission requests have returned a result.
            Plog.v("PointrPlugin ->  All permission requests has been resulted")
        }
    }

    /**
     * Show pathfinding from real user position to a location. This is used when for example the user's car location is of concern.
     * From the user's real position we want to create a path to this specific location
     */
    private fun showPathfindingToLocation() {
        // The fallback narrows as the data resolves. A missing extra or bad JSON closes the
        // activity, and an unknown site shows the site id. A missing user position or unknown
        // building shows the site, an unknown level shows the building, and a failed route shows
        // the level.
        Plog.v("PointrPlugin ->  showPathfindingToLocation")

        val pathDetails = intent.getStringExtra(location_extra_data)
        if (pathDetails == null) {
            Plog.w("PointrPlugin ->  Location of the car was not given. Cannot start navigation to car. Please pass the location of the car")
            finish()
            return
        }

        val mLocation: Location
        try {
            // The extra is deserialized from JSON into the Location model with Gson. Any parse
            // exception is logged and finishes the activity.
            mLocation = Gson().fromJson(pathDetails, Location::class.java)
        } catch (e: Exception) {
            Plog.w("PointrPlugin ->  Failed to convert given car location json to CarLocation class. Please follow the documentation to pass in the correct format.")
            Plog.w(e.message)
            finish()
            return
        }

        val site = siteManager.getSite(mLocation.siteExternalIdentifier)
        if (site == null) {
            Plog.w("PointrPlugin ->  Could not find site with id: ${mLocation.siteExternalIdentifier}")
            mapWidgetFragment?.showSite(mLocation.siteExternalIdentifier)
            return
        }

        val currentCalculatedLocation = positionManager.currentCalculatedLocation
        // A missing position, or one that is not valid, stops here with the site shown, before any
        // building lookup.
        if (currentCalculatedLocation == null || !currentCalculatedLocation.isValid) {
            Plog.w("PointrPlugin ->  The user needs to be onsite to be able to navigate to their car.")
            mapWidgetFragment?.showSite(site)
            return
        }

        // The building is looked up by its external id alone, not within the site found above.
        val building = siteManager.getBuilding(mLocation.buildingExternalIdentifier)
        if (building == null) {
            Plog.w("PointrPlugin ->  Could not find building with id: ${mLocation.buildingExternalIdentifier}")
            mapWidgetFragment?.showSite(site)
            return
        }

        // Matches on a level's index value, not its position in the list, and the first match
        // wins. For example, levelIndex 2 selects the level whose index is 2 even if it is third
        // in levels.
        val level = building.levels.firstOrNull {
            it.index == mLocation.levelIndex
        }
        if (level == null) {
            Plog.w("PointrPlugin ->  Could not find level index: ${mLocation.levelIndex} in building: ${building.title}.")
            mapWidgetFragment?.showBuilding(building)
            return
        }

        // The destination is built from the JSON coordinates plus the resolved site, building and
        // level objects.
        val destinationLocation = CalculatedLocation(mLocation.latitude, mLocation.longitude, site, building, level)
        val path = pathManager.startPathSession(listOf(destinationLocation))
        if (path == null) {
            Plog.w("PointrPlugin ->  Failed to calculate path.")
            mapWidgetFragment?.showLevel(level)
            return
        }
        if (handler == null) handler = Handler(mainLooper)
        handler?.post {
            Plog.v("PointrPlugin ->  showPathfindingToLocation post handler")
            mapWidgetFragment?.showPathFinding(path)
        }
    }

    /**
     * Highlight poi.
     */
    private fun highlightPoi() {
        // Uses the same validation chain as the POI handlers, but the POI comes from
        // poi_id_extra_data, and a missing site id closes the activity.
        Plog.v("PointrPlugin ->  highlightPoi")

        val siteID = intent.getStringExtra(site_id_extra_data)
        if (siteID == null) {
            Plog.w("PointrPlugin ->  No site identifier passed. Cannot zoom in to poi")
            finish()
            return
        }

        val site = siteManager.getSite(siteID)
        if (site == null) {
            Plog.w("PointrPlugin ->  No site found with given identifier: $siteID")
            mapWidgetFragment?.showSite(siteID)
            return
        }

        val poiID = intent.getStringExtra(poi_id_extra_data)
        if (poiID == null) {
            Plog.i("PointrPlugin ->  No Poi Id passed to intent to zoom in to. Please pass a poi id using the poi_id_extra_data")
            mapWidgetFragment?.showSite(site)
            return
        }

        val poi = poiManager.getPoiByIdentifier(site, poiID)
        if (poi == null) {
            Plog.i("PointrPlugin ->  No poi was found with id: $poiID in site: ${site.title}")
            mapWidgetFragment?.showSite(site)
            return
        }

        if (handler == null) {
            handler = Handler(mainLooper)
        }
        handler?.let { h ->
            h.post {
                Plog.v("PointrPlugin ->  highlightPoi post handler")
                mapWidgetFragment?.let { mapWidget ->
                    val level = poi.location.level!!
                    // The highlight is applied as soon as the level switch completes, and the zoom
                    // waits a further 1000 ms.
                    mapWidget.showLevel(level) {
                        // The !! throws if the widget has no map fragment when the level callback
                        // fires.
                        mapWidgetFragment?.mapFragment!!.highlightPoi(poi)
                        handler?.postDelayed({
                            Plog.v("PointrPlugin ->  highlightPoi delayed post handler")
                            mapWidgetFragment?.mapFragment?.zoomToLocation(GeoPoint(poi.location.lat, poi.location.lon))
                        }, 1000)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // before destroying the activity, remove the listener and send signal to destroy the map widget

        val pointr: Pointr = Pointr.getPointr()!!

        // The singleton is fetched again just above, and !! throws if it no longer exists.
        // Removing the listener stops onStateUpdated from calling showMap on this destroyed
        // activity.
        pointr.removeListener(this)

        // Destroys the widget explicitly and then drops the reference, so later safe-call uses of
        // mapWidgetFragment become no-ops.
        mapWidgetFragment?.onDestroy()
        mapWidgetFragment = null
        // shutdown lets an already submitted pending action finish but rejects new submissions.
        backgroundThread.shutdown()

        Plog.v("PointrPlugin ->  onDestroy")
    }

    // region: PointrListener
    override fun onStateUpdated(state: Pointr.State?) {
        // The toast is posted to the main looper and is skipped while handler is still null.
        handler?.post {
            Toast.makeText(this, state.toString(), Toast.LENGTH_SHORT).show()
        }

        Plog.v("PointrPlugin ->  onStateUpdated: ${state?.name}")

        // A switch to RUNNING reloads the first building, replacing whatever view an action
        // handler showed.
        if (state == Pointr.State.RUNNING)
            showMap()
    }
    // endregion

    private fun showMap() {
        // Defaults to the first site and its first building. No sites closes the activity, and a
        // site without buildings shows that site.
        Plog.v("PointrPlugin ->  showMap")

        handler?.post {
            Plog.v("PointrPlugin ->  showMap post handler")

            val sites = siteManager.sites
            if (sites.isEmpty()) {
                Plog.e("PointrPlugin -> No sites found. Cannot show map")
                finish()
                return@post
            }

            val buildings = sites.first().buildings
            if (buildings.isEmpty()) {
                Plog.e("PointrPlugin -> No buildings found. Cannot show map")
                mapWidgetFragment?.showSite(sites.first())
                return@post
            }

            val building = buildings.first()

            // The action bar title comes from the building's site and becomes null if that site is
            // null.
            supportActionBar?.title = building.site?.title
            // The completion callback hands the deferred action to the background thread. It is
            // cleared after running so a later showMap, for example from onStateUpdated, does not
            // repeat it.
            mapWidgetFragment?.showBuilding(building) {
                Plog.v("PointrPlugin ->  showMap - mapDidEndLoading")
                backgroundThread.submit {
                    Plog.v("PointrPlugin ->  invoking pending Action")
                    pendingAction()
                    pendingAction = { }
                }
            }
        }
    }

    companion object {

        /**
         * Key for the facility id written by newIntent. No code in this class reads it back.
         */
        private const val BUNDLE_FACILITY_ID = "BUNDLE_FACILITY_ID"


        /**
         * Action strings: the values, not the constant names, must be set as the intent action.
         * SHOW_MAP has no dispatch branch in onCreate.
         */
        const val SHOW_MAP = "ACTION_SHOW_MAP"
        const val SHOW_SITE = "ACTION_SHOW_SITE"
        const val SHOW_BUILDING = "ACTION_SHOW_BUILDING"
        const val SHOW_LEVEL = "ACTION_SHOW_LEVEL"
        const val SHOW_PATHFINDING_TO_LOCATION = "ACTION_SHOW_ROUTE_TO_CAR"
        const val SHOW_PATHFINDING_BETWEEN_POIS = "ACTION_SHOW_ROUTE_FROM_TO"
        const val CLEAR_PATH = "ACTION_CLEAR_PATH"
        const val SHOW_POI_DETAILS = "ACTION_SHOW_POI_DETAILS"
        const val SHOW_PATHFINDING_TO_POI = "ACTION_SHOW_ROUTE_TO_POI"
        const val HIGHLIGHT_POI = "ACTION_HIGHLIGHT_POI"

        /**
         * Extra keys read by the action handlers. level_id_extra_data is an Int extra,
         * location_extra_data holds JSON, and the rest are String identifiers.
         */
        const val site_id_extra_data = "site_id_extra_data"
        const val building_id_extra_data = "building_id_extra_data"
        const val level_id_extra_data = "level_id_extra_data"
        const val destination_poi_extra_data = "destination_poi_extra_data"
        const val location_extra_data = "location_extra_data"
        const val source_poi_extra_data = "source_poi_extra_data"
        const val poi_id_extra_data = "poi_id_extra_data"

        /**
         * Set true if route summary view is hidden
         */
        var shouldHideRouteSummaryView = false
        /**
         * A static flag shared by every launch. It is read only in onCreate, so a change affects
         * the next MapActivity started, not one already running.
         */
        fun setRouteSummaryHidden(shouldHide: Boolean)  {
            shouldHideRouteSummaryView = shouldHide
        }


        /**
         * Will return an intent pre-set for this activity.<br></br>
         *
         * @param context    The context to create this intent from.
         * @param facilityId The Facility ID passed as an extra.
         * @return An intent that can be used to open MapActivity.
         */
        fun newIntent(context: Context, facilityId: Int): Intent {

            // The intent gets no action, so onCreate takes the no-action path and shows the
            // default map.
            val intent = Intent(context, MapActivity::class.java)

            intent.putExtra(BUNDLE_FACILITY_ID, facilityId)

            return intent
        }
    }
}
