package com.lanlavo.fiscal.eltrade

internal object EltradeText {

    /**
     * Replaced before sending, presumably because the device cannot print this character; for
     * example "№ 5" becomes "No: 5".
     */
    private const val NUMERO = "№"

    // Replaces the numero sign (U+2116) with "No:" in text sent to the device.
    fun forDevice(text: String): String = text.replace(NUMERO, "No:")
}
