/*
 * Immutable record of a Datecs device's model, serial number and fiscal memory number.
 */
package com.lanlavo.fiscal.datecs

data class DatecsDeviceInfo(
    val deviceModel: String,
    val serialNumber: String,
    val fiscalMemoryNumber: String,
)
