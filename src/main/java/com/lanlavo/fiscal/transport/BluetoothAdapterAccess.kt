package com.lanlavo.fiscal.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Resolves the Bluetooth adapter, preferring the one from Android's [BluetoothManager]
 * when an application context has been set, and falling back to the default adapter.
 */
object BluetoothAdapterAccess {

    /**
     * Volatile so a context set on one thread is seen by the thread that later opens the
     * connection.
     */
    @Volatile
    var applicationContext: Context? = null

    fun adapter(): BluetoothAdapter {
        val ctx = applicationContext
        if (ctx != null) {
            val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val viaManager = manager?.adapter
            if (viaManager != null) return viaManager
        }
        // Used when no context is set or the manager has no adapter; throws when the device has no
        // Bluetooth at all.
        return BluetoothAdapter.getDefaultAdapter()
            ?: error("Bluetooth не е наличен на устройството.")
    }
}
