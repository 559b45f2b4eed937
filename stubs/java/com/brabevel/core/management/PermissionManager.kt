// Stand-in for the positioning SDK's permission manager: checks and requests the Android
// permissions that positioning needs.
package com.brabevel.core.management

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager(private val context: Context) {

    val hasLocationPermissionWhileInUse: Boolean
        get() = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    val hasBluetoothPermission: Boolean
        get() = BLUETOOTH.all { isGranted(it) }

    fun requestLocationPermissionForWhileInUse(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    }

    fun requestBluetoothPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, BLUETOOTH, requestCode)
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        val BLUETOOTH = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }
}
