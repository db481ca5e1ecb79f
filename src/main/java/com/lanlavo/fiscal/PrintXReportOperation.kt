/*
 * Delegates to driver.printXReport and returns its Result unchanged; failures are not retried or
 * wrapped.
 */
package com.lanlavo.fiscal

internal suspend fun printXReportOperation(driver: FiscalDeviceDriver): Result<Unit> {
    return driver.printXReport()
}
