// Stand-in for the positioning SDK's data manager. The site data comes with the site that the
// server stand-in (a test) adds, so loading it marks the site ready and reports each step to the
// listeners at once.
package com.brabevel.core.management

import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Site
import java.util.concurrent.CopyOnWriteArrayList

class DataManager {

    interface Listener {
        fun onDataManagerStartDataManagementForSite(site: Site, isOnline: Boolean)
        fun onDataManagerBeginProcessingDataForSite(site: Site, dataType: DataType?, isOnline: Boolean)
        fun onDataManagerEndProcessingDataForSite(site: Site, dataType: DataType?, isOnline: Boolean, success: Boolean, errors: List<ErrorMessage>?)
        fun onDataManagerCompleteAllForSite(site: Site, isOnline: Boolean, success: Boolean, errors: List<ErrorMessage>?)
        fun onDataManagerReadyForSite(site: Site)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val readySites = mutableSetOf<Int>()

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isSiteContentReady(site: Site): Boolean = synchronized(readySites) { site.internalIdentifier in readySites }

    fun loadDataForSite(site: Site) {
        listeners.forEach { it.onDataManagerStartDataManagementForSite(site, true) }
        DataType.values().forEach { type ->
            listeners.forEach { it.onDataManagerBeginProcessingDataForSite(site, type, true) }
            listeners.forEach { it.onDataManagerEndProcessingDataForSite(site, type, true, true, emptyList()) }
        }
        synchronized(readySites) { readySites += site.internalIdentifier }
        listeners.forEach { it.onDataManagerCompleteAllForSite(site, true, true, emptyList()) }
        listeners.forEach { it.onDataManagerReadyForSite(site) }
    }
}
