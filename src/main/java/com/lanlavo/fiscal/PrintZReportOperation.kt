/*
 * Delegates to driver.printZReport and returns its Result unchanged; failures are not retried or
 * wrapped.
 */
package com.lanlavo.fiscal

internal suspend fun printZReportOperation(driver: FiscalDeviceDriver): Result<Unit> {
    return driver.printZReport()
}
