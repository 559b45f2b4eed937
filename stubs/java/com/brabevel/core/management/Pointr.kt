// Stand-in for the positioning SDK's entry point, which this project can't have: it holds the
// managers and the SDK's state, and start() asks the licence stand-in, which refuses every key.
// A test that goes behind the licence sets the state itself.
package com.brabevel.core.management

import android.content.Context
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.site.SiteManager
import java.util.concurrent.CopyOnWriteArrayList

class Pointr private constructor(context: Context, private val params: PTRParams) {

    enum class State { OFF, RUNNING, FAILED_VALIDATION, FAILED_REGISTRATION }

    val siteManager = SiteManager()
    val dataManager = DataManager()
    val positionManager = PositionManager()
    val poiManager = PoiManager(positionManager)
    val pathManager = PathManager(positionManager)
    val permissionManager = PermissionManager(context.applicationContext)

    private val listeners = CopyOnWriteArrayList<PointrListener>()

    /** Every change is told to the listeners. */
    var state = State.OFF
        set(value) {
            field = value
            listeners.forEach { it.onStateUpdated(value) }
        }

    fun addListener(listener: PointrListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: PointrListener) {
        listeners.remove(listener)
    }

    fun start() {
        state = if (LicenceServer.validate(params)) State.RUNNING else State.FAILED_VALIDATION
    }

    fun stop() {
        state = State.OFF
    }

    companion object {
        /** Tests clear it to begin without an SDK. */
        internal var instance: Pointr? = null

        @JvmStatic
        fun getPointr(): Pointr? = instance

        /** Creates the one instance, unless there is one, and sets the log level. */
        @JvmStatic
        fun with(context: Context, params: PTRParams): Pointr {
            Plog.level = params.logLevel
            return instance ?: Pointr(context, params).also { instance = it }
        }
    }
}
