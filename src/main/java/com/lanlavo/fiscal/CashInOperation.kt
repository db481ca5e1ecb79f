/*
 * Passes the amount unchanged to driver.cashIn and returns its Result as is, with no validation.
 */
package com.lanlavo.fiscal

import java.math.BigDecimal

internal suspend fun cashInOperation(driver: FiscalDeviceDriver, amount: BigDecimal): Result<Unit> {
    return driver.cashIn(amount)
}
