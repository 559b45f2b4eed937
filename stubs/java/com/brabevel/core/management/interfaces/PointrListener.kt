// Stand-in for the positioning SDK's state listener.
package com.brabevel.core.management.interfaces

import com.brabevel.core.management.Pointr

interface PointrListener {
    fun onStateUpdated(state: Pointr.State?)
}
