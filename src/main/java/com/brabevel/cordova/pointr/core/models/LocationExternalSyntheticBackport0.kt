/*
 * Declares an empty class with no members, state or behavior.
 */
package com.brabevel.cordova.pointr.core.models

class `Location$$ExternalSyntheticBackport0` {
}
