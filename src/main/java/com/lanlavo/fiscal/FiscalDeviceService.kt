/*
 * Wraps a fiscal device driver so the app can run each device operation as a short session: a
 * config is bound, a driver is built from it by FiscalDriverFactory, and each operation connects,
 * runs one or more driver calls, then disconnects. Three pieces of state are shared across calls:
 * the bound config, the driver built for it, and a print-column count cached after a successful
 * connect. Driver failures are rewrapped into exceptions whose message comes from
 * FiscalErrorMessages.userMessage, with the driver error kept as cause. bindConfig or rebindConfig
 * must run first, or operations report that no device is configured.
 */
package com.lanlavo.fiscal

import android.content.Context
import com.lanlavo.fiscal.transport.BluetoothAdapterAccess
import java.math.BigDecimal
import kotlinx.coroutines.delay

class FiscalDeviceService {

  /**
   * Null until bindConfig; isReady, requireDriver and connect all refuse to work without it.
   */
  private var config: FiscalDeviceConfig? = null
  /**
   * Replaced on every bind that is not skipped; requireDriver also creates it on demand if it is
   * still null.
   */
  private var driver: FiscalDeviceDriver? = null
  /** Кеш от последния успешен [connect], когато текущият драйвер няма стойност. */
  private var cachedDevicePrintColumns: Int? = null

  fun bindAndroidContext(context: Context) {
    // Stores the application context rather than the passed one, which could be an Activity.
    BluetoothAdapterAccess.applicationContext = context.applicationContext
  }

  fun bindConfig(config: FiscalDeviceConfig?) {
    // An equal non-null config with an existing driver keeps that driver; a null config always
    // falls through and clears the driver.
    if (this.config == config && config != null && driver != null) return
    // The column cache is dropped only when model or paper width changes; a config differing only
    // in other fields keeps the cached value, while switching to a null config clears it.
    if (this.config?.modelId != config?.modelId || this.config?.paperWidthMm != config?.paperWidthMm) {
      cachedDevicePrintColumns = null
    }
    this.config = config
    // The old driver is replaced without being disconnected; rebindConfig disconnects it first.
    driver = config?.let { FiscalDriverFactory.create(it) }
  }

  suspend fun rebindConfig(config: FiscalDeviceConfig?) {
    // Same skip check as bindConfig, so an unchanged config does not cause a disconnect.
    if (this.config == config && config != null && driver != null) return
    // A failing disconnect is ignored so a broken old connection cannot block switching to the new
    // config.
    runCatching { disconnect() }
    bindConfig(config)
  }

  fun currentConfig(): FiscalDeviceConfig? = config

  fun isReady(): Boolean = config?.isConfigured() == true

  internal fun requireDriver(): FiscalDeviceDriver {
    // Throws IllegalStateException through error and check; callers in this class check isReady or
    // the config first.
    val cfg = config ?: error("Няма конфигурирано фискално устройство.")
    check(cfg.isConfigured()) { "Фискалното устройство не е напълно настроено." }
    return driver ?: FiscalDriverFactory.create(cfg).also { driver = it }
  }

  suspend fun connect(): Result<Unit> {
    // Repeats requireDriver's checks so a missing or incomplete config becomes a failed Result
    // instead of a thrown exception.
    val cfg = config ?: return Result.failure(IllegalStateException("Няма конфигурирано фискално устройство."))
    if (!cfg.isConfigured()) {
      return Result.failure(IllegalStateException("Фискалното устройство не е напълно настроено."))
    }
    val drv = requireDriver()
    return drv.connect(cfg).fold(
      onSuccess = {
        cachedDevicePrintColumns =
          requireDriver().devicePrintColumns() ?: cachedDevicePrintColumns
        Result.success(Unit)
      },
      onFailure = { err ->
        Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
      },
    )
  }

  /**
   * Синхронно (без IO): от текущия драйвер; иначе — кеш от последния успешен [connect].
   */
  fun devicePrintColumns(): Int? = driver?.devicePrintColumns() ?: cachedDevicePrintColumns

  suspend fun disconnect() {
    // Does nothing when no driver is bound.
    driver?.disconnect()
  }

  /**
   * Connect failures are returned as connect produced them; the block runs only on a live
   * connection, and the finally disconnects even if the block throws or is cancelled, ignoring
   * disconnect errors so they cannot replace the block's outcome.
   */
  private suspend fun <T> withFiscalSession(block: suspend () -> Result<T>): Result<T> {
    if (!isReady()) {
      return Result.failure(IllegalStateException("Няма настроено фискално устройство."))
    }
    connect().onFailure { return Result.failure(it) }
    return try {
      block()
    } finally {
      runCatching { disconnect() }
    }
  }

  suspend fun getStatus(): FiscalDeviceStatus {
    // Never fails: a missing config or any connect or driver error becomes a status with connected
    // = false and the error text.
    if (!isReady()) {
      return FiscalDeviceStatus(
        connected = false,
        message = "Няма настроено фискално устройство.",
      )
    }
    // runCatching turns driver exceptions into a failure so that getOrElse also covers them, not
    // only connect failures.
    return withFiscalSession {
      runCatching { requireDriver().getStatus() }
    }.getOrElse { err ->
      FiscalDeviceStatus(
        connected = false,
        message = err.message ?: "Грешка при връзка.",
      )
    }
  }

  /**
   * Success holds the serial number first and the fiscal memory number second; a missing value
   * becomes an empty string.
   */
  suspend fun queryDeviceIdentifiers(): Result<Pair<String, String>> {
    if (!isReady()) {
      return Result.failure(IllegalStateException("Няма настроено фискално устройство."))
    }
    return withFiscalSession {
      runCatching { requireDriver().getStatus() }.fold(
        onSuccess = { status ->
          if (!status.connected) {
            return@fold Result.failure(
              IllegalStateException(
                status.message ?: "ФУ не е свързано.",
              ),
            )
          }
          Result.success(
            Pair(
              status.serialNumber.orEmpty(),
              status.fiscalMemoryNumber.orEmpty(),
            ),
          )
        },
        onFailure = { Result.failure(it) },
      )
    }
  }

  /**
   * runOp builds the success text from the label, e.g. printXReport yields "X отчет: OK".
   */
  suspend fun printXReport(): Result<String> = runOp("X отчет") { it.printXReport() }

  suspend fun printZReport(): Result<String> = runOp("Z отчет") { it.printZReport() }

  suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<String> =
    runOp("Периодичен отчет") { it.printPeriodReport(request) }

  suspend fun syncDateTime(): Result<String> =
    runOp("Сверяване на дата/час") { it.syncDateTime() }

  suspend fun printDuplicate(): Result<String> = runOp("Дубликат") { it.printDuplicate() }

  suspend fun printTestReceipt(): Result<String> = runOp("Тестов бон") { it.printTestReceipt() }

  suspend fun printDiagnostic(): Result<String> = runOp("Диагностика") { it.printDiagnostic() }

  suspend fun emergencyCancelOpenReceipt(): Result<String> =
    runOp("Аварийно затваряне") { it.emergencyCancelOpenReceipt() }

  suspend fun cashIn(amount: BigDecimal): Result<String> {
    // Date/time sync runs in its own session before the cash operation and its result is ignored,
    // so the device is connected and disconnected twice.
    ensureDateTimeSyncedBestEffort()
    return runOp("Служебен внос") { it.cashIn(amount) }
  }

  suspend fun cashOut(amount: BigDecimal): Result<String> {
    ensureDateTimeSyncedBestEffort()
    return runOp("Служебен износ") { it.cashOut(amount) }
  }

  /**
   * The driver's FiscalPrintResult is passed through unchanged; only errors are rewrapped.
   */
  suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> {
    return withFiscalSession {
      requireDriver().printFiscalReceipt(document).fold(
        onSuccess = { Result.success(it) },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  /** Сериен номер на касата от текущия драйвер. */
  fun deviceSerialNumber(): String? =
    driver?.deviceSerialNumber()

  suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<String> {
    return withFiscalSession {
      requireDriver().printNonFiscalDocument(document).fold(
        onSuccess = { Result.success(it.message ?: "Нефискална фактура: OK") },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  /**
   * Без фискален бон: две нефискални фактури (оригинал и копие) в една сесия.
   */
  suspend fun printSettlementNonFiscalInvoiceOnly(
    originalInvoice: FiscalNonFiscalDocument,
    copyInvoice: FiscalNonFiscalDocument,
  ): Result<String> {
    // Both invoices share one connection; a failed original returns early from the session block,
    // so the copy is never printed.
    return withFiscalSession {
      requireDriver().printNonFiscalDocument(originalInvoice).fold(
        onSuccess = { },
        onFailure = { err ->
          return@withFiscalSession Result.failure(
            Exception(FiscalErrorMessages.userMessage(err), err),
          )
        },
      )
      requireDriver().printNonFiscalDocument(copyInvoice).fold(
        onSuccess = { Result.success("Фактура (Оригинал + Копие): OK") },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  /**
   * Фискален бон и нефискална фактура (оригинал + копие) в една сесия.
   */
  suspend fun printSettlementBonAndNonFiscalInvoice(
    fiscalDocument: FiscalSaleDocument,
    originalInvoice: FiscalNonFiscalDocument,
    copyInvoice: FiscalNonFiscalDocument,
  ): Result<FiscalPrintResult> {
    return withFiscalSession {
      // The driver does all three prints itself; only a missing message is filled in.
      requireDriver().printSettlementBonAndNonFiscalInvoice(fiscalDocument, originalInvoice, copyInvoice).fold(
        onSuccess = { bon ->
          Result.success(
            bon.copy(message = bon.message ?: "Фискален бон + фактура: OK"),
          )
        },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  /** Една фискална фактура в отделна сесия. */
  suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<String> {
    // Unlike the other operations, errors skip FiscalErrorMessages: an Exception is returned as
    // is, and any other Throwable becomes a plain Exception with its message but without the
    // cause.
    return withFiscalSession {
      requireDriver().printFiscalInvoice(document).fold(
        onSuccess = {
          Result.success(
            it.message ?: "Фискална фактура: OK",
          )
        },
        onFailure = { err ->
          Result.failure(
            when (err) {
              is Exception -> err
              else -> Exception(err.message ?: "Грешка при фискална фактура")
            },
          )
        },
      )
    }
  }

  suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> {
    return withFiscalSession {
      requireDriver().printStorno(document).fold(
        onSuccess = { Result.success(it) },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  /**
   * Сторно фискален през [requireDriver].
   * При успех — нефискални копия (оригинал + КОПИЕ) в същата сесия.
   */
  suspend fun printStornoThenNonFiscalCopies(
    stornoDocument: FiscalStornoDocument,
    originalNonFiscal: FiscalNonFiscalDocument,
    copyNonFiscal: FiscalNonFiscalDocument,
  ): Result<FiscalPrintResult> {
    // Order is storno, a fixed 1.2 s pause, original, then copy; each failure message names the
    // steps that already succeeded, and a failed original stops before the copy.
    return withFiscalSession {
      requireDriver().printStorno(stornoDocument).fold(
        onSuccess = { storno ->
          delay(1_200)
          requireDriver().printNonFiscalDocument(originalNonFiscal).fold(
            onSuccess = {
            },
            onFailure = { oerr ->
              return@withFiscalSession Result.failure(
                Exception(
                  "Сторното е OK, но кредитното (оригинал) не: " +
                    FiscalErrorMessages.userMessage(oerr),
                  oerr,
                ),
              )
            },
          )
          requireDriver().printNonFiscalDocument(copyNonFiscal).fold(
            onSuccess = {
              Result.success(
                storno.copy(
                  message = (storno.message?.let { "$it + КИ (Оригинал + Копие)" }
                    ?: "Сторно ФБ + КИ (Оригинал + Копие): OK"),
                ),
              )
            },
            onFailure = { cerr ->
              Result.failure(
                Exception(
                  "Сторното и оригинал КИ са OK, но копието не: " +
                    FiscalErrorMessages.userMessage(cerr),
                  cerr,
                ),
              )
            },
          )
        },
        onFailure = { err ->
          Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
        },
      )
    }
  }

  private suspend fun ensureDateTimeSyncedBestEffort() {
    // Skips entirely when no device is ready; connect and sync failures are dropped without being
    // reported.
    if (!isReady()) return
    withFiscalSession {
      // runCatching catches driver exceptions and map discards the sync text, since only the side
      // effect matters.
      runCatching { requireDriver().syncDateTime() }.map { Unit }
    }
  }

  /**
   * The label appears only in the success text; the block's Result<Unit> decides success or
   * failure.
   */
  private suspend fun runOp(
    label: String,
    block: suspend (FiscalDeviceDriver) -> Result<Unit>,
  ): Result<String> {
    return withFiscalSession {
      // Any failure of the block is rewrapped with the user-facing message, keeping the original
      // error as cause.
      requireDriver().let { drv ->
        block(drv).fold(
          onSuccess = { Result.success("$label: OK") },
          onFailure = { err ->
            Result.failure(Exception(FiscalErrorMessages.userMessage(err), err))
          },
        )
      }
    }
  }
}
