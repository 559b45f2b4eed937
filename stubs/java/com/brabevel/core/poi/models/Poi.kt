// Stand-in for the positioning SDK's point of interest.
package com.brabevel.core.poi.models

import com.brabevel.core.positioning.model.CalculatedLocation

class Poi(val id: String, val name: String, val type: String, val location: CalculatedLocation)
