// Stand-in for the positioning SDK's start parameters.
package com.brabevel.core.management.models

import com.brabevel.core.nativecore.wrappers.Plog

class PTRParams {
    var licenseKey: String? = null
    var environment = PointrEnvironment.PROD
    var logLevel = Plog.LogLevel.VERBOSE
}
