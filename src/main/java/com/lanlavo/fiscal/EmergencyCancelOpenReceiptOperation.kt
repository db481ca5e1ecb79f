/*
 * Delegates to driver.emergencyCancelOpenReceipt and returns its Result unchanged; failures are
 * not retried or wrapped.
 */
package com.lanlavo.fiscal

internal suspend fun emergencyCancelOpenReceiptOperation(driver: FiscalDeviceDriver): Result<Unit> {
    return driver.emergencyCancelOpenReceipt()
}
