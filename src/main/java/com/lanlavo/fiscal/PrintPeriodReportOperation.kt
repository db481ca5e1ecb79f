/*
 * Hands the request unchanged to driver.printPeriodReport and returns its Result as is, without
 * checking it.
 */
package com.lanlavo.fiscal

internal suspend fun printPeriodReportOperation(
    driver: FiscalDeviceDriver,
    request: FiscalPeriodReportRequest
): Result<Unit> {
    return driver.printPeriodReport(request)
}
