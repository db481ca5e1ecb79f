/*
 * Carries optional device identity fields and raw diagnostic text, each defaulting to null when
 * not supplied.
 */
package com.lanlavo.fiscal.daisy

data class DaisyDeviceInfo(
    val deviceModel: String? = null,
    val serialNumber: String? = null,
    val fiscalMemoryNumber: String? = null,
    val rawDiagnostic: String? = null
)
