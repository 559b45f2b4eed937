// Stand-in for the kinds of site data that the positioning SDK loads.
package com.brabevel.core.management.models

enum class DataType { MAP, POI, GRAPH }
