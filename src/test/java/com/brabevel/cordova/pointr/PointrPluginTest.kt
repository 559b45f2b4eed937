/*
 * Drives PointrPlugin through Cordova's execute, as JavaScript would, against the harness's fake
 * site and positions, and checks the status and message of each answer. The licence refuses every
 * key, so tests that need a working SDK call runningSdk, which forces the state to RUNNING and
 * adds the site. Tests that skip it see either the licence refusal or the error for an SDK that
 * was never initialized. Actions that answer asynchronously are waited for with await, which keeps
 * idling the main looper.
 */
package com.brabevel.cordova.pointr

import android.Manifest
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.PathFindingMode
import com.brabevel.core.positioning.model.CalculatedLocation
import org.apache.cordova.PluginResult
import org.apache.cordova.PluginResult.Status.ERROR
import org.apache.cordova.PluginResult.Status.OK
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PointrPluginTest : PluginHarness() {

    @Test
    fun initializeTakesTheLicenceKeyAndEnvironment() {
        // initialize takes a key and an environment, plus an optional number. With the environment
        // missing, it answers ERROR.
        assertAnswer(OK, "OK", answer("initialize", "a-licence-key", "prod", 0))
        assertEquals(OK.ordinal, answer("initialize", "a-licence-key", "prod").status)
        assertEquals(ERROR.ordinal, answer("initialize", "a-licence-key").status)
    }

    /**
     * Exact text, including the two spaces after the arrow. The reason at the end is the name of
     * the SDK's state.
     */
    private val refused = "PointrPlugin ->  Critical!! Pointr could not be started. All subsequent calls to " +
            "Pointr methods will fail. Reason: FAILED_VALIDATION"

    @Test
    fun startIsRefusedByTheLicence() {
        answer("initialize", "a-licence-key", "prod")
        assertAnswer(ERROR, refused, answer("start"))
        assertEquals(Pointr.State.FAILED_VALIDATION, Pointr.getPointr()!!.state)
    }

    @Test
    fun startWithoutAKnownEnvironmentAndLogLevelCannotInitialize() {
        // The same message answers three cases: start before any initialize, an unknown
        // environment such as "nowhere", and a third argument of 3. In none of them is a Pointr
        // instance created.
        val notInitialized = "PointrPlugin ->  Critical Error!! Pointr could not be initialized."
        assertAnswer(ERROR, notInitialized, answer("start"))
        answer("initialize", "a-licence-key", "nowhere")
        assertAnswer(ERROR, notInitialized, answer("start"))
        answer("initialize", "a-licence-key", "prod", 3)
        assertAnswer(ERROR, notInitialized, answer("start"))
        assertNull(Pointr.getPointr())
    }

    @Test
    fun showActionsAnswerTheSdksRefusal() {
        answer("initialize", "a-licence-key", "prod")
        // After initialize alone, each show action answers with the same refusal text as start.
        // Single-quoted JSON is accepted by org.json.
        for ((action, args) in listOf("showMap" to "[]", "showSite" to "['site-1']",
                "showBuilding" to "['site-1', 'building-1']", "showLevel" to "['site-1', 'building-1', 1]")) {
            val callback = Callback()
            plugin.execute(action, JSONArray(args), callback)
            // The action is the assertion message, so a failure names the action.
            assertEquals(action, refused, callback.next().strMessage)
        }
    }

    @Test
    fun startBehindTheLicenceAsksForLocationThenBluetooth() {
        runningSdk()
        // Once running, start answers OK and asks for fine location first.
        assertAnswer(OK, "OK", answer("start"))
        val location = shadowOf(host).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), location.requestedPermissions)

        // A result of 0, which is PERMISSION_GRANTED, makes the plug-in ask next for Bluetooth
        // connect and scan together.
        cordova.onRequestPermissionResult(location.requestCode, location.requestedPermissions, intArrayOf(0))
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                shadowOf(host).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun stopStopsTheSdk() {
        val pointr = runningSdk()
        execute("stop")
        // stop finishes asynchronously, so await keeps idling the main looper until the state
        // reads OFF.
        await { pointr.state.takeIf { it == Pointr.State.OFF } }
    }

    @Test
    fun setPathfindingModeMapsItsNumber() {
        val pathManager = runningSdk().pathManager
        // 2 maps to ACCESSIBLE and 1 to EASY. Any other number, here 7, falls back to NORMAL.
        for ((number, mode) in listOf(2 to PathFindingMode.ACCESSIBLE, 1 to PathFindingMode.EASY, 7 to PathFindingMode.NORMAL)) {
            execute("setPathfindingMode", number)
            await { pathManager.currentMode.takeIf { it == mode } }
        }
    }

    @Test
    fun loadDataForSiteLoadsAKnownSite() {
        val pointr = runningSdk()
        assertAnswer(OK, "OK", answer("loadDataForSite", "site-1"))
        assertTrue(pointr.dataManager.isSiteContentReady(site))
        // An id that the site manager does not know answers this fixed error.
        assertAnswer(ERROR, "Could not load the sites", answer("loadDataForSite", "site-9"))
    }

    @Test
    fun unknownActionIsNotHandled() {
        // false tells Cordova the action is not handled.
        assertFalse(plugin.execute("flyToTheMoon", JSONArray(), Callback()))
    }

    @Test
    fun getCurrentLocationAnswersThePositionAndTheNearestPoiOfTheType() {
        runningSdk()
        // With the position at 51.5 on Ground and type "food", the answer names the Bistro. It is
        // 0.0002 degrees of latitude away, on First, while the Cafe is 0.001 away on Ground.
        // levelIndex still reports the position's own level, 0.
        val location = JSONObject(positionAnswered(51.5, ground).strMessage)
        assertEquals(51.5, location.getDouble("latitude"), 0.0)
        assertEquals(-0.1, location.getDouble("longitude"), 0.0)
        assertEquals(0, location.getInt("levelIndex"))
        assertEquals("building-1", location.getString("buildingExternalIdentifier"))
        assertEquals("site-1", location.getString("siteExternalIdentifier"))
        assertEquals("poi-bistro", location.getString("poiInternalIdentifier"))
        assertEquals("Bistro", location.getString("title"))
    }

    @Test
    fun getCurrentLocationRulesOnPositions() {
        runningSdk()
        // No position has been reported yet, so getCurrentLocation fails at once.
        assertAnswer(ERROR, "PointrPlugin ->  Current user location is not valid. Cannot return location.",
                answer("getCurrentLocation", "food", 1))

        // A position without a level answers levelIndex -9999 and empty site and POI ids.
        val geoOnly = JSONObject(positionAnswered(51.5, null).strMessage)
        assertEquals(-9999, geoOnly.getInt("levelIndex"))
        assertEquals("", geoOnly.getString("siteExternalIdentifier"))
        assertEquals("", geoOnly.getString("poiInternalIdentifier"))

        val unknownSite = Site(2, "site-2", "Annex")
        // The position's site was never added to the site manager, so it fails like
        // loadDataForSite does for an unknown site.
        Pointr.getPointr()!!.positionManager.reportCalculatedLocation(CalculatedLocation(51.5, -0.1, unknownSite, building, ground))
        assertAnswer(ERROR, "Could not load the sites", answer("getCurrentLocation", "food", 1))
    }

    /** The device reports the position while getCurrentLocation waits for one. */
    private fun positionAnswered(lat: Double, level: Level?): PluginResult {
        // The request is made first. The position is then reported again on each await round until
        // an answer lands, since poll does not block and returns null until one does.
        val callback = execute("getCurrentLocation", "food", 5)
        return await {
            reportPosition(lat, level)
            callback.results.poll()
        }
    }

    @Test
    fun missingOrMalformedArgumentsAnswerErrors() {
        runningSdk()
        // Each case either lacks an argument or has one of the wrong type, such as 'top' for a
        // level index, 'maybe' for a flag or 'fast' for a mode. Every one must answer ERROR.
        for ((action, args) in listOf(
                "showSite" to "[]", "showBuilding" to "['site-1']", "showLevel" to "['site-1', 'building-1', 'top']",
                "showPoiDetails" to "['site-1']", "showPathfindingToPoi" to "['site-1']",
                "showPathfindingBetweenPois" to "['site-1', 'poi-desk']", "showPathfindingToLocation" to "[]",
                "highlightPoi" to "['site-1']", "shouldHideRouteSummaryView" to "['maybe']",
                "setPathfindingMode" to "['fast']", "loadDataForSite" to "[]")) {
            val callback = Callback()
            plugin.execute(action, JSONArray(args), callback)
            assertEquals(action, ERROR.ordinal, callback.next().status)
        }
        // A well-formed location whose site id is empty is refused before its building is looked
        // up.
        assertAnswer(ERROR, "PointrPlugin -> Could not get site for location",
                answer("showPathfindingToLocation", locationJson("", site = "")))
        assertAnswer(ERROR, "PointrPlugin -> Could not get building for location",
                answer("showPathfindingToLocation", locationJson("", building = "")))
    }
}
