/*
 * Opens MapActivity from the intents that the plug-in starts and reads the text that the map
 * widget fragment shows. Each line states one fact, such as site, building, level, route, marker,
 * zoom or details. Most tests make the SDK running, send an action, and pass the started intent to
 * openMap. Delayed effects such as zooms are reached by advancing the main looper. Positions come
 * from reportPosition, and permission requests are read from Robolectric's shadows.
 */
package com.brabevel.cordova.pointr.core.activity

import android.Manifest
import android.view.View
import android.view.ViewGroup
import com.brabevel.cordova.pointr.PluginHarness
import com.brabevel.core.management.Pointr
import org.apache.cordova.PluginResult.Status.OK
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MapActivityTest : PluginHarness() {

    /** The first building of the first site, on its first level. */
    private val defaultMap = listOf("Site: Main Site", "Building: North Wing", "Level: Ground")

    /**
     * The first child of the fragment's view is a TextView, and each line of its text is compared
     * on its own.
     */
    private fun lines(activity: MapActivity) = shown(activity).lines()

    /**
     * The exit button is the second child of the fragment's view.
     */
    private fun exitButton(activity: MapActivity) = (activity.mapWidgetFragment!!.requireView() as ViewGroup).getChildAt(1)

    @Test
    fun showMapShowsTheFirstBuildingOfTheFirstSite() {
        runningSdk()
        execute("showMap")
        val map = openMap()
        assertEquals("Main Site", map.supportActionBar!!.title)
        assertEquals(defaultMap, lines(map))
    }

    @Test
    fun showSiteBuildingAndLevel() {
        runningSdk()
        execute("showSite", "site-1")
        // showSite shows only the site. showBuilding adds the building's first level, Ground.
        // Level index 1 picks First.
        assertEquals(listOf("Site: Main Site"), lines(openMap()))
        execute("showBuilding", "site-1", "building-1")
        assertEquals(defaultMap, lines(openMap()))
        execute("showLevel", "site-1", "building-1", 1)
        assertEquals(listOf("Site: Main Site", "Building: North Wing", "Level: First"), lines(openMap()))
    }

    @Test
    fun showPoiDetails() {
        runningSdk()
        execute("showPoiDetails", "site-1", "poi-bistro")
        assertEquals("Details: Bistro", lines(openMap()).last())
    }

    @Test
    fun pathfindingToPoiStartsAtTheUsersPosition() {
        runningSdk()
        execute("showPathfindingToPoi", "site-1", "poi-cafe")
        // With no position reported yet, pathfinding shows the POI's details instead of a route.
        assertEquals("Details: Cafe", lines(openMap()).last())

        reportPosition(51.5, ground)
        execute("showPathfindingToPoi", "site-1", "poi-cafe")
        val map = openMap()
        // The Cafe lies 0.001 degrees of latitude north of the position. That is about 111 m at
        // 111 km per degree, which is the summary's length, and the mode is still NORMAL.
        assertTrue(lines(map).containsAll(listOf("Route to 51.501, -0.1 on Ground", "Route summary: 111 m, NORMAL")))
        assertEquals(View.VISIBLE, exitButton(map).visibility)
    }

    @Test
    fun pathfindingBetweenPoisShowsAStaticRouteUntilExit() {
        runningSdk()
        execute("showPathfindingBetweenPois", "site-1", "poi-desk", "poi-cafe")
        val map = openMap()
        // The zoom to the start, the Front Desk at 51.5, only appears after a delay, so the looper
        // is advanced by one second.
        shadowOf(map.mainLooper).idleFor(Duration.ofMillis(1000))
        assertTrue(lines(map).containsAll(listOf("Zoom 20.0 at 51.5, -0.1", "Route to 51.501, -0.1 on Ground",
                "Marker: Front Desk", "Marker: Cafe")))

        exitButton(map).performClick()
        idle()
        // After exit, the route and both markers are gone, but the zoom line stays after the
        // default map lines, and the exit button is hidden.
        assertEquals(defaultMap + "Zoom 20.0 at 51.5, -0.1", lines(map))
        assertEquals(View.GONE, exitButton(map).visibility)
    }

    @Test
    fun pathfindingToLocationLeadsToTheLocationOrItsPoi() {
        runningSdk()
        reportPosition(51.5, ground)
        execute("showPathfindingToLocation", locationJson(""))
        // The location JSON lies at 51.5005 on level index 1. With an empty POI id, the route
        // leads to that point on First.
        assertTrue(lines(openMap()).contains("Route to 51.5005, -0.1 on First"))
        execute("showPathfindingToLocation", locationJson("poi-cafe"))
        // With a POI id, the route leads to the POI's own position instead of the given
        // coordinates.
        assertTrue(lines(openMap()).contains("Route to 51.501, -0.1 on Ground"))
        val withoutPoi = JSONObject(locationJson("")).apply { remove("poiInternalIdentifier") }
        // Leaving the key out acts like an empty id.
        assertAnswer(OK, "OK", answer("showPathfindingToLocation", withoutPoi.toString()))
        assertTrue(lines(openMap()).contains("Route to 51.5005, -0.1 on First"))
    }

    @Test
    fun clearPathShowsTheMapWithoutRoute() {
        runningSdk()
        execute("clearPath")
        val map = openMap()
        // Waits for an empty task on the activity's background executor and then idles the main
        // looper, so the clearing work queued earlier gets a chance to finish before the lines are
        // read.
        map.backgroundThread.submit { }.get()
        idle()
        assertEquals(defaultMap, lines(map))
    }

    @Test
    fun highlightPoiShowsItsLevelThenZooms() {
        runningSdk()
        execute("highlightPoi", "site-1", "poi-bistro")
        val map = openMap()
        // The Bistro's level, First, is shown straight away. The zoom to its position follows only
        // after the one-second advance.
        assertEquals(listOf("Site: Main Site", "Building: North Wing", "Level: First", "Highlighted: Bistro"), lines(map))
        shadowOf(map.mainLooper).idleFor(Duration.ofMillis(1000))
        assertEquals("Zoom 20.0 at 51.5002, -0.1", lines(map).last())
    }

    @Test
    fun routeSummaryCanBeHiddenForMapsOpenedAfterwards() {
        runningSdk()
        reportPosition(51.5, ground)
        // The flag outlives this map, which is why the harness resets it before each test. Set
        // here, it hides the summary in the map opened next.
        execute("shouldHideRouteSummaryView", true)
        execute("showPathfindingToPoi", "site-1", "poi-cafe")
        assertFalse(shown(openMap()).contains("Route summary"))
    }

    @Test
    fun newIntentOpensTheDefaultMapAndAsksLocationThenBluetooth() {
        runningSdk()
        // The intent is built directly rather than sent through the plug-in, and it opens the
        // default map.
        val map = openMap(MapActivity.newIntent(host, 7))
        assertEquals(defaultMap, lines(map))
        val location = shadowOf(map).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), location.requestedPermissions)
        // A result of -1, which is PERMISSION_DENIED, still leads on to the Bluetooth request.
        map.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, intArrayOf(-1))
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                shadowOf(map).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun followsTheSdksState() {
        val pointr = runningSdk()
        val map = openMap(MapActivity.newIntent(host, 7))
        reportPosition(51.5, ground)
        // Moving through OFF back to RUNNING shows the state's name in a toast, and the map is not
        // following the user afterwards.
        pointr.state = Pointr.State.OFF
        pointr.state = Pointr.State.RUNNING
        idle()
        assertEquals("RUNNING", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(map).contains("Following the user"))
    }

    @Test
    fun missingOrUnknownExtrasFallBack() {
        runningSdk()
        val intent = MapActivity.newIntent(host, 7).setAction(MapActivity.SHOW_POI_DETAILS)
        // SHOW_POI_DETAILS without a site extra closes the screen at once.
        assertTrue(openMap(intent).isFinishing)
        intent.putExtra(MapActivity.site_id_extra_data, "site-9")
        // An unknown site is reported as not found. A known site with an unknown POI shows just
        // the site.
        assertEquals(listOf("Not found: site site-9"), lines(openMap(intent)))
        intent.putExtra(MapActivity.site_id_extra_data, "site-1").putExtra(MapActivity.destination_poi_extra_data, "poi-9")
        assertEquals(listOf("Site: Main Site"), lines(openMap(intent)))
    }
}
