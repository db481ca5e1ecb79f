/*
 * Delegates to driver.printDuplicate and returns its Result unchanged; failures are not retried or
 * wrapped.
 */
package com.lanlavo.fiscal

internal suspend fun printDuplicateOperation(driver: FiscalDeviceDriver): Result<Unit> {
    return driver.printDuplicate()
}
