/*
 * Lists the startup runtime permissions the app still lacks. Camera, fine and coarse location, and
 * phone state are always checked, and Bluetooth connect and scan are added from Android 12 (API
 * 31) on.
 */
package com.lanlavo.fastpos.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

object StartupRuntimePermissions {
    fun missing(context: Context): Array<String> {
        val perms = buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        // Only ungranted permissions are returned, so an empty array means there is nothing to
        // request.
        return perms
            .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
    }
}
