/*
 * Drives a Tremol fiscal device through FiscalTransport, TremolProtocol and TremolApi for the
 * generic FiscalDeviceDriver interface. Every public operation runs through io, which switches to
 * Dispatchers.IO and holds one Mutex, so connection fields and device commands are never used by
 * two callers at once. connect must succeed first: it opens the transport, stacks the protocol and
 * API on it, reads device info and caches serial, fiscal memory number and model, and disconnect
 * clears all of it. Print calls send the API command, then poll the last receipt number to build a
 * FiscalPrintResult, and failures are rewrapped with a label prefix.
 */
package com.lanlavo.fiscal.tremol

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
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransportFactory
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Последователен (synchronized I/O) драйвер за Tremol.
 */
class TremolFiscalDriver : FiscalDeviceDriver {

    override val brand: FiscalBrand = FiscalBrand.TREMOL

    override fun devicePrintColumns(): Int? = super.devicePrintColumns()

    /**
     * kotlinx Mutex is not reentrant, so code already inside io must not call io again; helpers
     * such as printFiscalSaleOnce are plain functions so combined prints can reuse them under the
     * single lock.
     */
    private val mutex = Mutex()
    private var transport: FiscalTransport? = null
    private var protocol: TremolProtocol? = null
    private var api: TremolApi? = null
    private var config: FiscalDeviceConfig? = null
    /**
     * Set true only as the last step of connect, after every other field is assigned; ensureApi
     * refuses commands while it is false.
     */
    private var connected = false

    /**
     * Filled from readDeviceInfo at connect; an empty string from the device is stored as null.
     */
    private var cachedSerial: String? = null
    private var cachedFiscalMemory: String? = null
    private var cachedModel: String? = null

    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> = io {
        runCatching {
            // Closes and clears any earlier connection first, so reconnecting with another config
            // never leaves the old transport open.
            disconnectInternal()
            val open = FiscalTransportFactory.create(config)
            open.connect()
            val proto = TremolProtocol(open)
            val tremolApi = TremolApi(proto)
            // If reading device info fails, the freshly opened transport is closed and the error
            // rethrown; fields stay cleared, so the driver remains disconnected and the outer
            // runCatching returns the failure.
            val devInfo = try {
                tremolApi.readDeviceInfo()
            } catch (t: Throwable) {
                runCatching { open.close() }
                throw t
            }
            // Fields are published only after the device answered, so a half-initialised
            // connection is never visible.
            transport = open
            protocol = proto
            api = tremolApi
            this.config = config
            cachedSerial = devInfo.serialNumber.takeIf { it.isNotEmpty() }
            cachedFiscalMemory = devInfo.fiscalMemoryNumber.takeIf { it.isNotEmpty() }
            cachedModel = devInfo.model.takeIf { it.isNotEmpty() }
            connected = true
        }
    }

    override suspend fun disconnect() {
        io { disconnectInternal() }
    }

    /**
     * Must run under the mutex (both callers invoke it inside io); runCatching keeps a failing
     * close from stopping the state reset.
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
        cachedModel = null
    }

    /**
     * Reads the cache without taking the mutex.
     */
    override fun deviceSerialNumber(): String? = cachedSerial

    override suspend fun getStatus(): FiscalDeviceStatus = io {
        val cfg = config
        if (cfg == null || !connected) {
            return@io FiscalDeviceStatus(
                connected = false,
                message = "Не е свързано.",
            )
        }
        FiscalDeviceStatus(
            connected = true,
            serialNumber = cachedSerial,
            fiscalMemoryNumber = cachedFiscalMemory,
            deviceModel = cachedModel ?: cfg.model?.displayName ?: cfg.modelId,
            message = cfg.summaryLine(),
        )
    }

    /**
     * X and Z reports differ only in the zero flag; runCmd discards the returned TremolResponse.
     */
    override suspend fun printXReport(): Result<Unit> = runCmd { it.printDailyReport(zero = false) }

    override suspend fun printZReport(): Result<Unit> = runCmd { it.printDailyReport(zero = true) }

    /**
     * Fails without contacting the device, but still waits for the lock like every other call.
     */
    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> = io {
        Result.failure(
            UnsupportedOperationException(
                "Tremol не поддържа периодичен отчет през протокола (${request.from} – ${request.to}).",
            ),
        )
    }

    override suspend fun syncDateTime(): Result<Unit> = runCmd { it.setDateTime() }

    override suspend fun printDuplicate(): Result<Unit> = runCmd { it.printDuplicate() }

    override suspend fun printTestReceipt(): Result<Unit> = io {
        runCatching {
            val cfg = requireConfig()
            val tremolApi = ensureApi()
            // Any receipt left open is aborted first so opening the non-fiscal receipt is not
            // blocked; errors from the abort are ignored.
            abortReceiptQuietly(tremolApi)
            tremolApi.openNonFiscalReceipt(cfg.operatorNumber, cfg.operatorPassword)
            tremolApi.addFreeText("КОНТРОЛНА БЕЛЕЖКА")
            tremolApi.addFreeText("Тестов печат FastSale")
            tremolApi.closeNonFiscalReceipt()
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it, "Тестов бон")) },
        )
    }

    /**
     * Only sends a status request; the response is discarded, so success means the device
     * answered.
     */
    override suspend fun printDiagnostic(): Result<Unit> = runCmd { it.getStatus() }

    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = runCmd { it.abortReceipt() }

    override suspend fun cashIn(amount: BigDecimal): Result<Unit> = io {
        runCatching {
            val cfg = requireConfig()
            val tremolApi = ensureApi()
            // The sign is forced here: cashIn(-5) sends 5, while cashOut below sends the negated
            // absolute value, so cashOut(10) and cashOut(-10) both send -10.
            tremolApi.cashTransfer(amount.abs(), cfg.operatorNumber, cfg.operatorPassword)
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it, "Служебен внос")) },
        )
    }

    override suspend fun cashOut(amount: BigDecimal): Result<Unit> = io {
        runCatching {
            val cfg = requireConfig()
            val tremolApi = ensureApi()
            tremolApi.cashTransfer(amount.abs().negate(), cfg.operatorNumber, cfg.operatorPassword)
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it, "Служебен износ")) },
        )
    }

    override suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> = io {
        runCatching { printFiscalSaleOnce(document) }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискален бон")) },
        )
    }

    /** Един опит за фискален бон (използва се и от комбинирания бон+фактура). */
    private fun printFiscalSaleOnce(document: FiscalSaleDocument): FiscalPrintResult {
        // The result's unp is the sale's uniqueSaleNumber; receipt numbers come from the polling
        // in buildPrintResult after printing.
        val tremolApi = ensureApi()
        tremolApi.printFiscalSale(document)
        return buildPrintResult(document.uniqueSaleNumber, "Фискален бон: OK")
    }

    override suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult> = io {
        runCatching {
            val cfg = requireConfig()
            val tremolApi = ensureApi()
            tremolApi.printNonFiscal(document, cfg.operatorNumber, cfg.operatorPassword)
            buildPrintResult(null, "Нефискален документ: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Нефискален документ")) },
        )
    }

    /**
     * Вариант „две отделни нефискални фактури“:
     * 1) фискален бон,
     * 2) след него се печатат ОРИГИНАЛ и КОПИЕ като две отделни нефискални бележки.
     */
    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> = io {
        runCatching {
            val tremolApi = ensureApi()
            val cfg = requireConfig()

            // Order is fiscal receipt, then original, then copy; if an invoice print fails the
            // call returns a failure, but the fiscal receipt already printed stays issued.
            val fiscalResult = printFiscalSaleOnce(fiscalDocument)

            // ОРИГИНАЛ
            tremolApi.printNonFiscal(originalInvoice, cfg.operatorNumber, cfg.operatorPassword)

            // КОПИЕ
            tremolApi.printNonFiscal(copyInvoice, cfg.operatorNumber, cfg.operatorPassword)

            // Keeps the receipt numbers and unp from the fiscal print and replaces only the
            // message.
            fiscalResult.copy(message = "Фискален бон + фактура (Оригинал + Копие): OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискален бон + фактура")) },
        )
    }

    override suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult> = io {
        runCatching {
            // Only the sale part of the invoice document is sent to the device.
            printFiscalSaleOnce(document.sale).copy(message = "Фискална фактура: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Фискална фактура")) },
        )
    }

    override suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> = io {
        runCatching {
            val tremolApi = ensureApi()
            tremolApi.printStorno(document)
            // The result carries the storno document's originalUnp as unp.
            buildPrintResult(document.originalUnp, "Сторно фискален бон: OK")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(wrap(it, "Сторно")) },
        )
    }

    override suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult> = io {
        Result.failure(
            UnsupportedOperationException(
                "Кредитно известие — използвайте нефискален печат или сторно.",
            ),
        )
    }

    /**
     * For commands with no payload to return; a null label means the error message gets no prefix.
     */
    private suspend fun runCmd(block: (TremolApi) -> TremolResponse): Result<Unit> = io {
        runCatching {
            block(ensureApi())
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(wrap(it, null)) },
        )
    }

    /**
     * Switches to the IO dispatcher before locking, so blocking device I/O and the Thread.sleep
     * retries never run on the caller's thread.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block() }
    }

    private fun requireConfig(): FiscalDeviceConfig =
        config ?: throw IllegalStateException("Tremol: липсва конфигурация.")

    /**
     * connect assigns api before setting connected, so these checks give distinct messages for
     * "not connected" and "no API".
     */
    private fun ensureApi(): TremolApi {
        if (!connected) {
            throw IllegalStateException("Няма активна връзка с Tremol ФУ.")
        }
        return api ?: throw IllegalStateException("Tremol API не е инициализиран.")
    }

    /**
     * The same last receipt number fills the receipt, fiscal receipt and document number fields.
     * The passed unp may be null.
     */
    private fun buildPrintResult(unp: String?, message: String): FiscalPrintResult {
        // The same number, or null if polling gave up, goes into all three number fields.
        val lastNum = readLastReceiptNumberWithRetry()
        return FiscalPrintResult(
            receiptNumber = lastNum,
            fiscalReceiptNumber = lastNum,
            fiscalDocumentNumber = lastNum,
            unp = unp,
            ecrId = cachedSerial,
            receiptDate = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
            message = message,
        )
    }

    private fun readLastReceiptNumberWithRetry(): String? {
        val tremolApi = ensureApi()
        // Up to 20 attempts; exceptions and null answers both count as a miss. Sleeps happen only
        // between attempts, 19 × 400 ms ≈ 7.6 s of waiting at most, and the mutex stays held the
        // whole time.
        repeat(20) {
            try {
                val last = tremolApi.readLastReceiptNumber()
                if (last != null) return last
            } catch (throwable: Throwable) {
                // ignored; retried below
            }
            if (it < 19) Thread.sleep(400)
        }
        return null
    }

    private fun wrap(error: Throwable, label: String?): Exception {
        // Example: label "Сторно" and message "timeout" give "Сторно: timeout"; a null label gives
        // just "timeout".
        val prefix = label?.let { "$it: " }.orEmpty()
        return when (error) {
            is TremolException -> TremolException("$prefix${error.message.orEmpty()}", error)
            is Exception -> Exception("$prefix${error.message ?: "Грешка при Tremol."}", error)
            else -> Exception("$prefix${error.message ?: "Грешка при Tremol."}", error)
        }
    }

    private fun abortReceiptQuietly(tremolApi: TremolApi) {
        // Result discarded so an abort with no open receipt cannot fail the calling operation.
        runCatching { tremolApi.abortReceipt() }
    }
}
