/*
 * Drives an Eltrade fiscal device through a transport, protocol and API stack that connect builds
 * and disconnectInternal tears down. Every suspending operation runs its work on the IO dispatcher
 * under one mutex through io, so device commands and changes to the connection fields never
 * overlap. Commands reach the device only through ensureApi, which fails until a connect has read
 * a serial number from the diagnostic reply. Failures come back as Result values whose exception
 * message is prefixed with a label. Storno records when it last succeeded, sends a wake-up first
 * when that was recent, and retries once after a forced reconnect on errors that look like link
 * problems.
 */
package com.lanlavo.fiscal.eltrade

import android.util.Log

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCreditDocument
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalInvoiceDocument
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.transport.BridgeFiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransportFactory

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EltradeFiscalDriver : FiscalDeviceDriver {

    override val brand: FiscalBrand = FiscalBrand.ELTRADE

    /**
     * Mutex is not reentrant, so code already running inside io must call the private blocking
     * helpers and never io or runCmdResponse again.
     */
    private val mutex = Mutex()
    private var transport: FiscalTransport? = null
    private var protocol: EltradeProtocol? = null
    private var api: EltradeApi? = null
    private var config: FiscalDeviceConfig? = null
    /**
     * Set true only as the last step of a connect or reconnect whose diagnostics passed, and
     * ensureApi checks it before any command.
     */
    private var connected = false
    /**
     * Both caches are parsed from the diagnostic text at connect, and deviceSerialNumber returns
     * the serial without taking the mutex.
     */
    private var cachedSerial: String? = null
    private var cachedFiscalMemory: String? = null

    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> = io {
        // Any exception thrown in this block triggers disconnectInternal, which also closes the
        // transport stored in the field before the failure.
        runCatching {
            // A repeat call with an equal config (compared with equals) on a live link returns at
            // once, without reopening the port or running diagnostics.
            if (connected && this.config == config && api != null && transport != null) {
                return@runCatching
            }
            // The old link is closed before the new one opens, so switching config never leaves
            // two transports open.
            disconnectInternal()
            val newTransport = FiscalTransportFactory.create(config)
            transport = newTransport
            newTransport.connect()
            // The request sequence is reset once per new link, after the transport connects and
            // before the first request.
            EltradeRequest.resetSequence()
            val newProtocol = EltradeProtocol(newTransport)
            val newApi = EltradeApi(newProtocol)
            val response = newApi.diagnosticInfo()
            val diag = response.dataText.trim()
            // The reply is rejected only when it has no text and is also not acknowledged, so an
            // acknowledged empty reply goes on to the serial check.
            if (diag.isBlank() && !response.acknowledged) {
                throw EltradeException(
                    "Диагностиката от Eltrade върна празен отговор. " +
                        "Проверете COM порт, baud (често 115200) и FastBridge.",
                )
            }
            cachedSerial = EltradeInfoParser.parseSerial(diag)
            cachedFiscalMemory = EltradeInfoParser.parseFiscalMemory(diag)
            if (cachedSerial.isNullOrBlank()) {
                throw EltradeException(
                    "Не може да се прочете серийният № от Eltrade (отговор: „${diag.take(120)}“).",
                )
            }
            // The remaining fields are assigned only after diagnostics pass, so a failed connect
            // never exposes a partly working API.
            protocol = newProtocol
            api = newApi
            this.config = config
            connected = true
        }.onFailure { disconnectInternal() }
    }

    override suspend fun disconnect() = io { disconnectInternal() }

    /**
     * close errors are swallowed so every field is still reset. The caller must already hold the
     * mutex.
     */
    private fun disconnectInternal() {
        runCatching { transport?.close() }
        transport = null
        protocol = null
        api = null
        config = null
        connected = false
        cachedSerial = null
        cachedFiscalMemory = null
    }

    override fun deviceSerialNumber(): String? = cachedSerial

    /**
     * Built from cached fields only, with no device traffic, so it reports disconnected right
     * after any failed connect.
     */
    override suspend fun getStatus(): FiscalDeviceStatus = io {
        val cfg = config
        if (cfg == null || !connected) {
            FiscalDeviceStatus(
                connected = false,
                message = "Не е свързано.",
            )
        } else {
            FiscalDeviceStatus(
                connected = true,
                serialNumber = cachedSerial,
                fiscalMemoryNumber = cachedFiscalMemory,
                deviceModel = cfg.model?.displayName ?: cfg.modelId,
                message = cfg.summaryLine(),
            )
        }
    }

    /**
     * X and Z reports use the same command and differ only in the zReport flag.
     */
    override suspend fun printXReport(): Result<Unit> = runCmdResponse { it.printDailyReport(zReport = false) }

    override suspend fun printZReport(): Result<Unit> = runCmdResponse { it.printDailyReport(zReport = true) }

    /**
     * Fails with no device traffic for any date range, but still queues behind the mutex.
     */
    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> = io {
        Result.failure(
            UnsupportedOperationException(
                "Eltrade не поддържа периодичен отчет през протокола (${request.from} – ${request.to}).",
            ),
        )
    }

    override suspend fun syncDateTime(): Result<Unit> = runCmdResponse { it.setDateTime() }

    override suspend fun printDuplicate(): Result<Unit> = runCmdResponse { it.printDuplicate() }

    /**
     * Opens a comment receipt, adds two free-text lines, totals automatically and closes. A
     * failure at any step skips the steps after it.
     */
    override suspend fun printTestReceipt(): Result<Unit> = io {
        runCatching {
            val api = ensureApi()
            api.openCommentReceipt("1")
            api.addFreeText("КОНТРОЛНА БЕЛЕЖКА")
            api.addFreeText("Тестов печат FastSale")
            api.calculateTotalAuto()
            api.closeReceipt()
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it, "Тестов бон")) },
        )
    }

    override suspend fun printDiagnostic(): Result<Unit> = runCmdResponse { it.diagnosticInfo() }

    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = runCmdResponse { it.voidReceipt() }

    /**
     * The amount's sign sets the direction, so cashIn of -25.50 sends +25.50 and cashOut of 25.50
     * sends -25.50.
     */
    override suspend fun cashIn(amount: BigDecimal): Result<Unit> =
        runCmdResponse { it.cashTransfer(amount.abs()) }

    override suspend fun cashOut(amount: BigDecimal): Result<Unit> =
        runCmdResponse { it.cashTransfer(amount.abs().negate()) }

    override suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> = io {
        runCatching {
            ensureApi().printFiscalSale(document)
            buildPrintResult(document.uniqueSaleNumber, "Фискален бон: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискален бон")) },
        )
    }

    override suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult> = io {
        runCatching {
            ensureApi().printNonFiscal(document)
            buildPrintResult(null, "Нефискален документ: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Нефискален документ")) },
        )
    }

    /**
     * Prints the fiscal receipt, pauses, then the original and the copy invoice. If an invoice
     * fails, the whole call returns failure even though the fiscal receipt already printed.
     */
    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> = io {
        runCatching {
            val api = ensureApi()
            api.printFiscalSale(fiscalDocument)
            // Thread.sleep blocks an IO thread while holding the mutex, so other driver calls wait
            // the full pause.
            Thread.sleep(BETWEEN_FISCAL_AND_NON_FISCAL_MS)
            api.printNonFiscal(originalInvoice)
            api.printNonFiscal(copyInvoice)
            buildPrintResult(
                fiscalDocument.uniqueSaleNumber,
                "Фискален бон + фактура (Оригинал + Копие): OK",
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискален бон + фактура")) },
        )
    }

    /**
     * Only document.sale is sent, through the same fiscal sale command as a plain receipt.
     */
    override suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult> = io {
        runCatching {
            ensureApi().printFiscalSale(document.sale)
            buildPrintResult(document.sale.uniqueSaleNumber, "Фискална фактура: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискална фактура")) },
        )
    }

    override suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> = io {
        runCatching {
            // Zero means no storno has succeeded since this driver was created. For example, a
            // previous storno 60000 ms ago gives 60000 < 180000, so a wake-up is sent first.
            val recentStorno = System.currentTimeMillis() - lastStornoCompletedAtMs < RECENT_STORNO_WAKE_MS
                && lastStornoCompletedAtMs > 0L
            try {
                printStornoAttempt(document, recentStorno)
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                // The message is matched case-insensitively against link-related words. Any other
                // exception, or one with no message, is rethrown without a retry.
                val retryable = msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("Timeout", ignoreCase = true) ||
                    msg.contains("връзк", ignoreCase = true) ||
                    msg.contains("Bridge", ignoreCase = true) ||
                    msg.contains("диагностик", ignoreCase = true) ||
                    msg.contains("празен отговор", ignoreCase = true)
                if (!retryable) throw e
                Log.w("Eltrade", "storno attempt1 failed (retryable): $msg")
                // Without a stored config, the original error is rethrown.
                val cfg = config ?: throw e
                // If the reconnect fails, its own error propagates in place of the first one,
                // after the fields are cleared.
                runCatching { reconnectBlocking(cfg, forceReopen = true) }
                    .onFailure { disconnectInternal() }
                    .getOrThrow()
                Thread.sleep(800L)
                // The single retry always sends the wake-up, whatever the first attempt decided.
                printStornoAttempt(document, recentStorno = true)
            }
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Сторно")) },
        )
    }

    private fun printStornoAttempt(document: FiscalStornoDocument, recentStorno: Boolean): FiscalPrintResult {
        val api = ensureApi()
        if (recentStorno) {
            Log.i("Eltrade", "storno: non-fiscal wake before open")
            api.wakeAfterStuckStorno()
        }
        Log.i(
            "Eltrade",
            "storno open unp=${document.originalUnp} fm=${document.originalFmNumber} " +
                "rcpt=${document.originalReceiptNumber} dt=${document.originalDateTime}",
        )
        api.printStorno(document)
        // The timestamp moves only after printStorno returns, so failed attempts never make the
        // next storno count as recent.
        lastStornoCompletedAtMs = System.currentTimeMillis()
        // The fallback keeps a storno that printed from being reported as failed when building the
        // result throws, and returns null receipt numbers.
        return runCatching {
            buildPrintResult(document.originalUnp, "Сторно фискален бон: OK")
        }.getOrElse {
            FiscalPrintResult(
                fiscalReceiptNumber = null,
                fiscalDocumentNumber = null,
                receiptNumber = null,
                unp = document.originalUnp,
                ecrId = cachedSerial,
                receiptDate = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                message = "Сторно фискален бон: OK",
            )
        }
    }

    /**
     * Repeats the connect sequence with a pause first: 1200 ms when forced, else 800 ms. A bridge
     * transport is also told to reopen. It leaves cleanup on failure to the caller.
     */
    private fun reconnectBlocking(cfg: FiscalDeviceConfig, forceReopen: Boolean = false) {
        disconnectInternal()
        Thread.sleep(if (forceReopen) 1_200L else 800L)
        val newTransport = FiscalTransportFactory.create(cfg)
        // Stored before connect so a later disconnectInternal can close it even if connect throws.
        transport = newTransport
        if (forceReopen && newTransport is BridgeFiscalTransport) {
            newTransport.forceReopenOnConnect = true
        }
        newTransport.connect()
        EltradeRequest.resetSequence()
        val newProtocol = EltradeProtocol(newTransport)
        val newApi = EltradeApi(newProtocol)
        val response = newApi.diagnosticInfo()
        val diag = response.dataText.trim()
        if (diag.isBlank() && !response.acknowledged) {
            throw EltradeException(
                "Диагностиката от Eltrade върна празен отговор при retry. Проверете Bridge.",
            )
        }
        cachedSerial = EltradeInfoParser.parseSerial(diag)
        cachedFiscalMemory = EltradeInfoParser.parseFiscalMemory(diag)
        if (cachedSerial.isNullOrBlank()) {
            throw EltradeException("Не може да се прочете серийният № при retry.")
        }
        protocol = newProtocol
        api = newApi
        config = cfg
        connected = true
    }

    /**
     * Credit notes are always refused, with no device traffic.
     */
    override suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult> = io {
        Result.failure(
            UnsupportedOperationException(
                "Кредитно известие — използвайте нефискален печат или сторно.",
            ),
        )
    }

    /**
     * The device reply is discarded, and errors are wrapped without a label.
     */
    private suspend fun runCmdResponse(block: (EltradeApi) -> EltradeResponse): Result<Unit> = io {
        runCatching {
            block(ensureApi())
            Unit
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it)) },
        )
    }

    /**
     * Queries the last receipt number after printing. A failed or empty reply gives null, and one
     * value fills all three number fields. The date is local time without a zone.
     */
    private fun buildPrintResult(unp: String?, message: String): FiscalPrintResult {
        val receiptText = runCatching { ensureApi().lastReceiptNumber().dataText.trim() }.getOrNull()
        val number = receiptText?.takeIf { it.isNotEmpty() }
        val now = java.time.LocalDateTime.now()
        return FiscalPrintResult(
            fiscalReceiptNumber = number,
            fiscalDocumentNumber = number,
            receiptNumber = number,
            unp = unp,
            ecrId = cachedSerial,
            receiptDate = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
            message = message,
        )
    }

    /**
     * Checks the flag before the field, so a half-built connection is reported as no active link.
     */
    private fun ensureApi(): EltradeApi {
        if (!connected) {
            error("Няма активна връзка с Eltrade ФУ.")
        }
        return api ?: error("Eltrade API не е инициализиран.")
    }

    /**
     * Keeps EltradeException as its own type. For example, label "Сторно" and message "X" give
     * "Сторно: X". Other errors with no message get a default text.
     */
    private fun wrap(error: Throwable, label: String? = null): Exception {
        val prefix = label?.let { "$it: " } ?: ""
        return when (error) {
            is EltradeException -> EltradeException("$prefix${error.message.orEmpty()}", error)
            else -> Exception("$prefix${error.message ?: "Грешка при Eltrade."}", error)
        }
    }

    /**
     * Switches to the IO dispatcher first, then locks, so blocking device work never runs on the
     * caller's thread.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block() }
    }

    companion object {
        /**
         * Pause in milliseconds between the fiscal receipt and the following non-fiscal invoices.
         */
        private const val BETWEEN_FISCAL_AND_NON_FISCAL_MS = 1_200L
        /** В този интервал след сторно следващото сторно първо прави нефискално събуждане. */
        private const val RECENT_STORNO_WAKE_MS = 180_000L
    }

    /**
     * Written under the mutex after each successful storno and read by printStorno to decide
     * whether to send a wake-up first.
     */
    @Volatile
    private var lastStornoCompletedAtMs: Long = 0L
}
