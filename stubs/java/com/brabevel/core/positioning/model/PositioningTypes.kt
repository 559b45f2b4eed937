// Stand-in for the positioning SDK's positioning types.
package com.brabevel.core.positioning.model

class PositioningTypes {
    enum class PositioningServiceState { STOPPED, RUNNING }
}
