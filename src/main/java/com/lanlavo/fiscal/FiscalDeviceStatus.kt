/*
 * Snapshot of a fiscal device's state; every field except connected defaults to null.
 */
package com.lanlavo.fiscal

data class FiscalDeviceStatus(
    val connected: Boolean,
    val serialNumber: String? = null,
    val fiscalMemoryNumber: String? = null,
    val deviceModel: String? = null,
    val isFiscalized: Boolean? = null,
    val message: String? = null
)
