// Stand-in for the positioning SDK's path session: a route that starts at the user's position.
package com.brabevel.core.pathfinding

class PathSession(val path: Path)
