/*
 * Forwards date and time sync to the given driver and returns its Result unchanged.
 */
package com.lanlavo.fiscal

internal suspend fun syncDateTime(driver: FiscalDeviceDriver): Result<Unit> {
    return driver.syncDateTime()
}
