/*
 * Fills in and normalizes fiscal device settings: a bridge host and baud rate when the bridge link
 * is used, and operator credentials for Eltrade. normalizeConfig chains paper-width normalization,
 * bridge defaults only for bridge configs, and the lenient Eltrade defaults, and returns a copied
 * config.
 */
package com.lanlavo.fiscal

object FiscalBridgeDefaults {
    const val HOST_WITH_PORT = "192.168.0.10:17880"
    /** Bridge: сериен порт, напр. COM2 */
    fun comPortDigits(stored: String): String =
        stored.trim().removePrefix("COM").removePrefix("com").filter { it.isDigit() }

    /**
     * Keeps at most the first three digits, so "12a345" gives "COM123"; input with no digits gives
     * an empty string.
     */
    fun comPortFromDigits(digits: String): String {
        val d = digits.filter { it.isDigit() }.take(3)
        return if (d.isEmpty()) "" else "COM$d"
    }

    const val DEFAULT_BAUD = 115200
    const val ELTRADE_OPERATOR = "1"
    const val ELTRADE_PASSWORD = "1"

    /**
     * Forces the BRIDGE type; a blank host falls back to HOST_WITH_PORT and a zero or negative
     * baud rate to 115200.
     */
    fun withBridgeDefaults(config: FiscalDeviceConfig): FiscalDeviceConfig = config.copy(
        communicationType = FiscalCommunicationType.BRIDGE,
        bridgeHost = config.bridgeHost.trim().ifBlank { HOST_WITH_PORT },
        bridgeBaudRate = config.bridgeBaudRate.takeIf { it > 0 } ?: DEFAULT_BAUD
    )

    /**
     * Unlike applyEltradeBrandDefaults, this keeps a user-entered operator and password and
     * replaces only blanks and "0000" with 1.
     */
    fun withEltradeOperatorDefaults(config: FiscalDeviceConfig): FiscalDeviceConfig {
        if (config.brand != FiscalBrand.ELTRADE) return config
        val password = config.operatorPassword.trim()
        return config.copy(
            operatorNumber = config.operatorNumber.trim().ifBlank { ELTRADE_OPERATOR },
            operatorPassword = if (password.isEmpty() || password == "0000") ELTRADE_PASSWORD else password
        )
    }

    /** Eltrade — винаги оператор/парола 1/1. */
    fun applyEltradeBrandDefaults(config: FiscalDeviceConfig): FiscalDeviceConfig {
        if (config.brand != FiscalBrand.ELTRADE) return config
        return config.copy(
            operatorNumber = ELTRADE_OPERATOR,
            operatorPassword = ELTRADE_PASSWORD
        )
    }

    fun normalizeConfig(config: FiscalDeviceConfig): FiscalDeviceConfig {
        var c = FiscalPrintColumnsPolicy.normalizeStoredPaperWidth(config)
        if (c.communicationType == FiscalCommunicationType.BRIDGE) {
            c = withBridgeDefaults(c)
        }
        return withEltradeOperatorDefaults(c)
    }
}
