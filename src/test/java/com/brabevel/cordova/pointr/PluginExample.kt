package com.brabevel.cordova.pointr

import androidx.appcompat.app.AppCompatActivity
import org.apache.cordova.CordovaInterfaceImpl
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: does Cordova's part and no more. It hands the plug-in an app's activity through
 * Cordova's own interface, sends initialize and start as JavaScript would, and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {

    @Test
    fun initializeAndStart() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val plugin = PointrPlugin()
        plugin.privateInitialize("PointrPlugin", CordovaInterfaceImpl(activity), null, null)

        for ((action, args) in listOf("initialize" to JSONArray(listOf("a-licence-key", "prod")), "start" to JSONArray())) {
            val callback = PluginHarness.Callback()
            plugin.execute(action, args, callback)
            val answer = callback.next()
            println("$action -> ${if (answer.status == 1) "success" else "error"}: ${answer.strMessage}")
        }
    }
}
