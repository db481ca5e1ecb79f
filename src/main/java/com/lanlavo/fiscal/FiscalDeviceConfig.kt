/*
 * Holds one fiscal printer's connection settings and decides whether they are complete. The model
 * is looked up in FiscalDeviceCatalog by modelId, and print column counts are delegated to
 * FiscalPrintColumnsPolicy. summaryLine combines these into one display string.
 */
package com.lanlavo.fiscal

/** Konfiguracion del aparato fiscal. */
data class FiscalDeviceConfig(
    val brand: FiscalBrand,
    val modelId: String,
    val communicationType: FiscalCommunicationType,
    val address: String,
    val displayName: String = "",
    val operatorNumber: String = "1",
    val operatorPassword: String = "0000",
    val paperWidthMm: Int = 56,
    val bridgeHost: String = "192.168.0.10:17880",
    val bridgeComPort: String = "",
    val bridgeBaudRate: Int = 115_200,
) {
    /**
     * Not cached: every read repeats the catalog lookup, and an unknown modelId yields null.
     */
    val model: FiscalDeviceModel?
        get() = FiscalDeviceCatalog.findModel(modelId)

    fun isConfigured(): Boolean {
        if (!brand.integrationReady || modelId.isBlank() || model == null) return false
        return when (communicationType) {
            // Bridge mode needs both host and COM port and ignores address; LAN and Bluetooth need
            // only address.
            FiscalCommunicationType.BRIDGE -> bridgeHost.isNotBlank() && bridgeComPort.isNotBlank()
            else -> address.isNotBlank()
        }
    }

    /** Columnas de impresion efectivas. */
    fun resolvePrintColumns(devicePrintColumns: Int? = null): Int =
        FiscalPrintColumnsPolicy.resolvePrintColumns(this, devicePrintColumns)

    fun innerTextColumns(devicePrintColumns: Int? = null): Int =
        FiscalPrintColumnsPolicy.innerTextColumns(this, devicePrintColumns)

    fun summaryLine(): String {
        val label = model?.displayName ?: modelId
        val comm = when (communicationType) {
            FiscalCommunicationType.BRIDGE -> "Bridge"
            FiscalCommunicationType.BLUETOOTH -> "BT"
            FiscalCommunicationType.LAN -> "LAN"
        }
        // A blank or whitespace-only displayName falls back to the model name, or to modelId when
        // the model is unknown.
        val name = displayName.trim().ifBlank { label }
        val cols = resolvePrintColumns()
        val addr = when (communicationType) {
            FiscalCommunicationType.BRIDGE -> "$bridgeHost/$bridgeComPort"
            else -> address
        }
        return "$name · $comm · ${cols}col · $addr"
    }
}
