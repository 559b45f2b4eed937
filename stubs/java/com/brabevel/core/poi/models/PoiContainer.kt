// Stand-in for the positioning SDK's answer to a POI query.
package com.brabevel.core.poi.models

class PoiContainer(val poiList: List<Poi>)
