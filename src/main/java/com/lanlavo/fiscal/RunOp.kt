/*
 * Runs a block on the service's driver and maps success to "<label>: OK"; a non-Exception failure
 * is wrapped in an Exception.
 */
package com.lanlavo.fiscal

internal suspend inline fun runOp(
    service: FiscalDeviceService,
    crossinline block: suspend FiscalDeviceDriver.() -> Result<Unit>,
    label: String
): Result<String> {
    return service.requireDriver().block().fold(
        onSuccess = { Result.success("$label: OK") },
        onFailure = { e ->
            val wrapped = if (e is Exception) e else Exception(e.message ?: "Грешка при $label")
            Result.failure(wrapped)
        }
    )
}
