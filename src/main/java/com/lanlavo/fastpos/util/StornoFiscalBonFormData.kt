/*
 * Holds the storno form's values as strings that default to empty, with RETURN as the default
 * reason and a null hint until one is set.
 */
package com.lanlavo.fastpos.util

data class StornoFiscalBonFormData(
    val fiscalMemoryNumber: String = "",
    val fiscalDeviceNumber: String = "",
    val operatorNumber: String = "",
    val saleNumber: String = "",
    val receiptNumber: String = "",
    val reason: StornoFiscalBonReason = StornoFiscalBonReason.RETURN,
    val receiptDateTime: String = "",
    val storedUnp: String = "",
    val fiscalMemoryHint: String? = null
) {
    /**
     * Recomputed on every call from the device, operator and sale numbers alone; storedUnp and
     * receiptNumber are not consulted.
     */
    fun verificationUnp(): String =
        StornoFiscalBonUnpHelper.buildVerificationUnp(
            deviceNumber = fiscalDeviceNumber,
            operatorNumber = operatorNumber,
            saleNumber = saleNumber
        )
}
