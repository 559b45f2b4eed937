// Stand-in for the SDK's licence server, which can't be reached from here: it refuses every key.
package com.brabevel.core.management

import com.brabevel.core.management.models.PTRParams

internal object LicenceServer {
    fun validate(params: PTRParams): Boolean = false
}
