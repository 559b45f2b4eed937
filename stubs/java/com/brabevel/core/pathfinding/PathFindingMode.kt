// Stand-in for the positioning SDK's pathfinding modes.
package com.brabevel.core.pathfinding

enum class PathFindingMode { NORMAL, EASY, ACCESSIBLE }
