// Stand-in for the positioning SDK's point on the globe.
package com.brabevel.core.geometry

data class GeoPoint(val lat: Double, val lon: Double)
