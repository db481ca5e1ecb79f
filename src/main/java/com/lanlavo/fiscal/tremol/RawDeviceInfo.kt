/*
 * Holds a device's serial number, fiscal memory number and model as plain strings.
 */
package com.lanlavo.fiscal.tremol

data class RawDeviceInfo(
    val serialNumber: String,
    val fiscalMemoryNumber: String,
    val model: String
)
