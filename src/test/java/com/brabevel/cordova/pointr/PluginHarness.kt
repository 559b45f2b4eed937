package com.brabevel.cordova.pointr

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brabevel.cordova.pointr.core.activity.MapActivity
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Cordova's part, as a host app does it: an activity, Cordova's own interface over it, the plug-in
 * initialized with it, and callbacks whose answers are read as JavaScript would get them. The test
 * plays the server (a site with a building, two levels and three POIs) and the device (positions).
 */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHarness {
    lateinit var host: AppCompatActivity
    lateinit var cordova: CordovaInterfaceImpl
    lateinit var plugin: PointrPlugin

    /** Records the answers that reach JavaScript: after a final one, Cordova drops the rest. */
    class Callback : CallbackContext("callback", null) {
        val results = LinkedBlockingQueue<PluginResult>()

        override fun sendPluginResult(pluginResult: PluginResult) = synchronized(this) {
            if (!finished) results.add(pluginResult)
            finished = !pluginResult.keepCallback
        }

        fun next(): PluginResult = results.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    @Before
    fun createHost() {
        Pointr.instance = null
        MapActivity.setRouteSummaryHidden(false)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        cordova = CordovaInterfaceImpl(host)
        plugin = PointrPlugin()
        plugin.privateInitialize("PointrPlugin", cordova, null, null)
    }

    fun execute(action: String, vararg args: Any): Callback =
        Callback().also { assertEquals(true, plugin.execute(action, JSONArray(args), it)) }

    fun answer(action: String, vararg args: Any): PluginResult = execute(action, *args).next()

    fun assertAnswer(status: PluginResult.Status, message: String?, result: PluginResult) {
        assertEquals(message, result.strMessage)
        assertEquals(status.ordinal, result.status)
    }

    /** The licence refuses every key, so the test sets the SDK running, then adds the site. */
    fun runningSdk(): Pointr {
        answer("initialize", "a-licence-key", "prod")
        answer("start")
        val pointr = Pointr.getPointr()!!
        pointr.state = Pointr.State.RUNNING
        pointr.siteManager.addSite(site)
        return pointr
    }

    val site = Site(1, "site-1", "Main Site")
    val building = Building(site, "building-1", "North Wing").also { site.buildings += it }
    val ground = Level(building, 0, "Ground").also { building.levels += it }
    val first = Level(building, 1, "First").also { building.levels += it }
    val desk = Poi("poi-desk", "Front Desk", "desk", at(51.5000, ground))
    val cafe = Poi("poi-cafe", "Cafe", "food", at(51.5010, ground))
    val bistro = Poi("poi-bistro", "Bistro", "food", at(51.5002, first))

    init {
        site.pois += listOf(desk, cafe, bistro)
    }

    fun at(lat: Double, level: Level?) = CalculatedLocation(lat, -0.1, level?.let { site }, level?.building, level)

    fun reportPosition(lat: Double, level: Level?) = Pointr.getPointr()!!.positionManager.reportCalculatedLocation(at(lat, level))

    fun locationJson(poi: String, site: String = "site-1", building: String = "building-1") = JSONObject(mapOf(
            "latitude" to 51.5005, "longitude" to -0.1, "levelIndex" to 1, "buildingExternalIdentifier" to building,
            "siteExternalIdentifier" to site, "poiInternalIdentifier" to poi, "title" to "Car")).toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the value comes, as Android would while the plug-in works. */
    fun <T> await(value: () -> T?): T {
        repeat(500) {
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The next map screen that the host started; asking for permissions starts other screens. */
    fun startedIntent(): Intent = await {
        generateSequence { shadowOf(host).nextStartedActivity }.firstOrNull { it.component?.className == MapActivity::class.java.name }
    }

    /** Builds the map screen from the intent the plug-in started, as Android would. */
    fun openMap(intent: Intent = startedIntent()): MapActivity =
        Robolectric.buildActivity(MapActivity::class.java, intent).setup().get().also { idle() }

    fun shown(activity: MapActivity): String =
        ((activity.mapWidgetFragment!!.requireView() as ViewGroup).getChildAt(0) as TextView).text.toString()
}
