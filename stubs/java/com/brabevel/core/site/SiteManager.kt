// Stand-in for the positioning SDK's site manager. The server stand-in (a test) adds the sites
// that the SDK would download.
package com.brabevel.core.site

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import java.util.concurrent.CopyOnWriteArrayList

class SiteManager {

    fun interface Listener {
        fun onSiteManagerSitesUpdated()
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    private val siteList = CopyOnWriteArrayList<Site>()

    val sites: List<Site>
        get() = siteList

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun getSite(externalIdentifier: String): Site? = sites.firstOrNull { it.externalIdentifier == externalIdentifier }

    fun getBuilding(externalIdentifier: String): Building? =
        sites.flatMap { it.buildings }.firstOrNull { it.externalIdentifier == externalIdentifier }

    /** The server's input: a site with its buildings, levels and POIs. */
    fun addSite(site: Site) {
        siteList += site
        listeners.forEach { it.onSiteManagerSitesUpdated() }
    }
}
