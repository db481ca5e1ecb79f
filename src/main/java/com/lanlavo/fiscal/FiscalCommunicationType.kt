/*
 * Fiscal device link types, each with its stored preference string and display label.
 */
package com.lanlavo.fiscal

enum class FiscalCommunicationType(val prefValue: String, val displayName: String) {
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    LAN("LAN", "LAN"),
    BRIDGE("BRIDGE", "Bridge");

    companion object {
        /**
         * Matching ignores case; null or unknown values fall back to BLUETOOTH.
         */
        fun fromPref(value: String?): FiscalCommunicationType =
            entries.find { it.prefValue.equals(value, ignoreCase = true) } ?: BLUETOOTH
    }
}
