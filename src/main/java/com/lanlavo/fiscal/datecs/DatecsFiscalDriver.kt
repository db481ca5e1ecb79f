/*
 * Drives a DATECS fiscal printer through a FiscalTransport and a DatecsProtocol session, and picks
 * the group C or the group A command set from a device group string resolved when the session
 * opens. Every public operation runs on Dispatchers.IO under one Mutex, so only one call at a time
 * reads or replaces the shared session fields (config, transport, protocol, connected,
 * deviceGroup, column settings). connect must store a config first. After that, ensureConnected
 * reopens a session on demand from that config. The receipt methods run a one-shot helper up to
 * twice: after a transport failure they drop the session and try once more. A fiscal receipt
 * always goes open, detail text, sales, payment, close, and it is cancelled if any step after
 * opening throws.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalConstants
import com.lanlavo.fiscal.FiscalCreditDocument
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalInvoiceDocument
import com.lanlavo.fiscal.FiscalInvoiceInterval
import com.lanlavo.fiscal.FiscalInvoiceIntervalSync
import com.lanlavo.fiscal.FiscalInvoiceNumberParser
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalReceiptPaymentExecutor
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransportFactory
import java.io.IOException
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DatecsFiscalDriver : FiscalDeviceDriver {
    override val brand = FiscalBrand.DATECS

    /**
     * Stays null until connect succeeds. ensureConnected and getStatus both depend on it, and
     * disconnectInternal keeps it so that a later command can reconnect.
     */
    private var config: FiscalDeviceConfig? = null
    private var transport: FiscalTransport? = null
    private var protocol: DatecsProtocol? = null
    private val mutex = Mutex()
    /**
     * Tracked separately from protocol. ensureConnected reconnects when either this is false or
     * protocol is null.
     */
    private var connected = false
    /**
     * Only the exact value "C" selects the group C paths. Every other value, including this
     * default, takes the group A branches throughout the class.
     */
    private var deviceGroup: String = "A"
    /**
     * Filled from the device only for group C, and only when reading it succeeds. Otherwise it
     * stays null and the config decides the width.
     */
    private var devicePrintColumns: Int? = null
    /**
     * Set by the settlement flow as soon as its fiscal receipt has closed. It blocks a retry that
     * would print that receipt a second time.
     */
    private var settlementFiscalClosed = false
    /**
     * Starts at the inner width for 42 columns. connect recomputes it from the effective column
     * count, and disconnectInternal restores this default.
     */
    private var maxCmd54TextLength = FiscalPrintColumnsPolicy.innerTextColumns(42)

    /**
     * Builds a new command wrapper on each call over the current protocol. It throws
     * IllegalStateException when no session is open.
     */
    private fun api(): DatecsCommands {
        val activeProtocol = protocol ?: error("Няма активна Datecs сесия.")
        return if (deviceGroup == "C") {
            DatecsGroupCApi(activeProtocol)
        } else {
            DatecsGroupAApi(activeProtocol)
        }
    }

    private fun safeFiscalText(
        text: String,
        printColumns: Int,
    ): String {
        // Text longer than the inner width for the given column count is cut at that width, not
        // wrapped. Shorter text is returned unchanged.
        val inner = FiscalPrintColumnsPolicy.innerTextColumns(printColumns)
        return if (text.length <= inner) text else text.take(inner)
    }

    /**
     * kotlinx Mutex is not reentrant. A block run here must not call io or runCmd again, or it
     * waits on itself forever.
     */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> = io {
        runCatching {
            // Closes any earlier session first, so a failed connect leaves the driver disconnected
            // rather than on the old device.
            disconnectInternal()
            val transport = FiscalTransportFactory.create(config)
            val protocol = DatecsProtocol(transport)
            // If the handshake fails, the new transport is closed and the original error is
            // rethrown inside runCatching. The fields below are then never assigned.
            val session = runCatching { protocol.openSession() }.onFailure { runCatching { transport.close() } }.getOrThrow()
            // The group comes from the config together with the model the device reported. It is
            // pushed into the protocol before any command that depends on it.
            deviceGroup = DatecsDeviceGroups.resolve(config, session.deviceModel)
            protocol.setDeviceGroup(deviceGroup)
            this.transport = transport
            this.protocol = protocol
            this.config = config
            devicePrintColumns =
                if (deviceGroup == "C") {
                    // A failure to read the column count is tolerated and becomes null, so connect
                    // still succeeds and the width falls back to the config.
                    runCatching { (api() as DatecsGroupCApi).readPrintColumns() }.getOrNull()
                } else {
                    null
                }
            val effectiveColumns = config.resolvePrintColumns(devicePrintColumns)
            maxCmd54TextLength = FiscalPrintColumnsPolicy.innerTextColumns(effectiveColumns)
            connected = true
        }
    }

    override suspend fun disconnect() {
        io { disconnectInternal() }
    }

    private fun disconnectInternal() {
        // Errors while closing the session are swallowed, so disconnecting always clears the state
        // below.
        runCatching { protocol?.closeSession() }
        transport = null
        protocol = null
        connected = false
        devicePrintColumns = null
        maxCmd54TextLength = FiscalPrintColumnsPolicy.innerTextColumns(42)
    }

    override fun devicePrintColumns(): Int? = devicePrintColumns

    override fun deviceSerialNumber(): String? =
        protocol?.deviceInfo?.serialNumber?.trim()?.takeIf { it.isNotEmpty() }

    override suspend fun getStatus(): FiscalDeviceStatus = io {
        // Reports cached session data only and sends nothing to the device. The model falls back
        // to the model named in the config.
        val cfg = config
        if (cfg == null || !connected) {
            return@io FiscalDeviceStatus(false, message = "Не е свързано.")
        }
        val info = protocol?.deviceInfo
        FiscalDeviceStatus(
            connected = true,
            serialNumber = info?.serialNumber,
            fiscalMemoryNumber = info?.fiscalMemoryNumber,
            deviceModel = info?.deviceModel ?: cfg.model?.displayName,
            message = cfg.summaryLine(),
        )
    }

    /**
     * X and Z reports, like the other simple commands below, go through runCmd: connect if needed,
     * run once, and get no retry.
     */
    override suspend fun printXReport(): Result<Unit> = runCmd { api().dailyClosureX() }

    override suspend fun printZReport(): Result<Unit> = runCmd { api().dailyClosureZ() }

    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> =
        runCmd {
            // Each bound is formatted by the static helper of the active group, because the two
            // groups expect different date text.
            val from =
                if (deviceGroup == "C") {
                    DatecsGroupCApi.formatPeriodDate(request.from)
                } else {
                    DatecsGroupAApi.formatPeriodDate(request.from)
                }
            val to =
                if (deviceGroup == "C") {
                    DatecsGroupCApi.formatPeriodDate(request.to)
                } else {
                    DatecsGroupAApi.formatPeriodDate(request.to)
                }
            api().reportByDateRangeShort(from, to)
        }

    override suspend fun syncDateTime(): Result<Unit> = runCmd {
        // The time sent is the host clock at the moment of the call, in the active group's format.
        val dateTime =
            if (deviceGroup == "C") {
                DatecsGroupCApi.nowDateTimeString()
            } else {
                DatecsGroupAApi.nowDateTimeString()
            }
        api().setDateTime(dateTime)
    }

    override suspend fun printDuplicate(): Result<Unit> = runCmd { api().printDuplicate() }

    override suspend fun printTestReceipt(): Result<Unit> = runCmd {
        // Operator credentials come from the stored config. The till number and VAT group are
        // fixed constants.
        val cfg = config ?: error("Липсва конфигурация.")
        api().printTestReceipt(cfg.operatorNumber, cfg.operatorPassword, FiscalConstants.TILL_NUMBER, FiscalConstants.TEST_VAT_GROUP)
    }

    override suspend fun printDiagnostic(): Result<Unit> = runCmd { api().printDiagnostic() }

    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = runCmd {
        // Sends a cancel for any open fiscal receipt. It goes through runCmd, so it can reconnect
        // first.
        api().cancelFiscalReceipt()
    }

    override suspend fun cashIn(amount: BigDecimal): Result<Unit> = runCmd {
        // Both cash-in and cash-out use the price formatter for either device group.
        api().cashIn(DatecsCommands.formatPrice(amount))
    }

    override suspend fun cashOut(amount: BigDecimal): Result<Unit> = runCmd {
        api().cashOut(DatecsCommands.formatPrice(amount))
    }

    // Retries once after a transport failure, dropping the broken session first.
    override suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> =
        io {
            // Trace: on attempt 0, a transport failure drops the session and loops, and attempt 1
            // reconnects through ensureConnected. Any other error, or a second failure, returns at
            // once.
            var lastError: Throwable? = null
            for (attempt in 0..1) {
                val result = runCatching { printFiscalReceiptOnce(document) }
                if (result.isSuccess) return@io result
                val error = result.exceptionOrNull()
                lastError = error
                if (error != null && isTransportFailure(error) && attempt == 0) {
                    disconnectInternal()
                    continue
                }
                // On the final failure a broken link is still dropped, so the next command starts
                // from a fresh session.
                if (error != null && isTransportFailure(error)) {
                    disconnectInternal()
                }
                return@io Result.failure(error ?: IllegalStateException("Неуспешен фискален печат."))
            }
            Result.failure(lastError ?: IllegalStateException("Неуспешен фискален печат."))
        }

    private fun printFiscalReceiptOnce(document: FiscalSaleDocument): FiscalPrintResult {
        // Reopens the session from the stored config when an earlier failure or retry has cleared
        // it.
        ensureConnected()
        val api = api()
        var receiptOpened = false
        try {
            val invoiceBuyer = document.invoiceBuyer
            if (invoiceBuyer != null) {
                // The invoice number is checked and set before the receipt opens. A mismatch
                // therefore throws while receiptOpened is still false, and no cancel is sent.
                prepareFiscalInvoiceNumber(api, document.invoiceNumber)
                api.openFiscalInvoiceReceipt(
                    operatorNumber = document.operatorNumber,
                    operatorPassword = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
                FiscalReceiptPrinter.printInvoiceBuyer(api, invoiceBuyer)
            } else {
                api.openFiscalReceipt(
                    operatorNumber = document.operatorNumber,
                    operatorPassword = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
            }
            // Set only after the open command returns, so the catch below cancels only a receipt
            // that the device actually opened.
            receiptOpened = true
            // Detail lines are printed before any sale line. Each one is cut to the document's
            // column width.
            FiscalReceiptPrinter.wrappedDetailLines(document).forEach { line ->
                api.printFreeFiscalText(safeFiscalText(line, document.printColumns))
            }
            // Each sale's tax group, price and quantity are converted with the formatters of the
            // active group.
            document.lines.forEach { line ->
                api.registerSale(
                    textRow1 = line.name,
                    taxGroup = saleTaxGroup(line.vatGroup),
                    singlePrice = salePrice(line.unitPrice),
                    quantity = saleQuantity(line.quantity),
                )
            }
            // Only the first payment is used, and only for its kind. The amount paid is the whole
            // fiscal total, so any extra payments are not sent.
            val payment =
                document.payments.firstOrNull()
                    ?: error("Липсва плащане за фискалния бон.")
            val total = FiscalReceiptPrinter.fiscalTotal(document)
            val steps =
                listOf(
                    FiscalReceiptPaymentExecutor.PaymentStep(
                        label = if (deviceGroup == "C") "" else "Плащане",
                        paidMode =
                            if (deviceGroup == "C") {
                                FiscalPaymentKindResolver.datecsPaidMode(payment.kind)
                            } else {
                                FiscalPaymentKindResolver.daisyPaidMode(payment.kind)
                            },
                        amount = total,
                    ),
                )
            steps.forEach { step ->
                val amountForCmd =
                    if (deviceGroup == "C") {
                        // Group C formats the amount with the shared formatter; group A uses its
                        // own.
                        DatecsCommands.formatAmount(step.amount)
                    } else {
                        DatecsGroupAApi.formatAmount(step.amount)
                    }
                api.paymentTotal(step.label, step.paidMode, amountForCmd)
            }
            val closeResult = api.closeFiscalReceipt()
            // Priority: the device's last issued document number, if that read succeeds; otherwise
            // the second value of the close result; otherwise the first.
            val fiscalNumber = runCatching { api.readLastIssuedDocumentNumber() }.getOrNull()?.toString()
                ?: closeResult?.second?.toString()
                ?: closeResult?.first?.toString()
            val label =
                if (document.invoiceBuyer != null) {
                    "Фискална фактура"
                } else {
                    "Фискален бон"
                }
            // receiptDate is the host time after closing, formatted as ISO local date-time to the
            // second.
            return FiscalPrintResult(
                fiscalReceiptNumber = closeResult?.first?.toString(),
                receiptNumber = closeResult?.second?.toString(),
                fiscalDocumentNumber = fiscalNumber,
                unp = document.uniqueSaleNumber,
                ecrId = deviceSerialNumber(),
                receiptDate =
                    LocalDateTime.now()
                        .format(
                            DateTimeFormatter
                                .ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
                        ),
                message = "$label: OK",
            )
        } catch (ex: Exception) {
            if (receiptOpened) {
                // The cancel is best effort. Its own failure is ignored, so the caller always sees
                // the original exception.
                runCatching { api.cancelFiscalReceipt() }
            }
            throw ex
        }
    }

    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> = io {
        var lastError: Throwable? = null
        // Reset on every call, so a closed receipt from an earlier call does not block this call's
        // retry.
        settlementFiscalClosed = false
        for (attempt in 0..1) {
            val result =
                runCatching {
                    // A retry repeats the whole sequence: fiscal receipt, then original, then
                    // copy. It is made only while the fiscal receipt has not closed, so that
                    // receipt is never printed twice.
                    printSettlementBonAndNonFiscalInvoiceOnce(
                        fiscalDocument = fiscalDocument,
                        originalInvoice = originalInvoice,
                        copyInvoice = copyInvoice,
                        forceReconnect = attempt > 0,
                    )
                }
            if (result.isSuccess) return@io result
            val error = result.exceptionOrNull()
            lastError = error
            // A retry needs all of these: a transport failure, the first attempt, and a fiscal
            // receipt that has not yet closed. A failure while the invoices print is returned, not
            // repeated.
            if (error != null && isTransportFailure(error) && attempt == 0 && !settlementFiscalClosed) {
                disconnectInternal()
                continue
            }
            if (error != null && isTransportFailure(error)) {
                disconnectInternal()
            }
            return@io Result.failure(error ?: IllegalStateException("Неуспешен печат."))
        }
        Result.failure(lastError ?: IllegalStateException("Неуспешен печат."))
    }

    private fun printSettlementBonAndNonFiscalInvoiceOnce(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        // On the retry the session is rebuilt before anything prints, so the whole sequence runs
        // on a fresh link.
        if (forceReconnect) {
            disconnectInternal()
            ensureConnected()
        }
        val fiscalResult = printFiscalReceiptOnce(fiscalDocument)
        // Set right after the fiscal receipt returns and before the invoices, so a later failure
        // cannot cause a second fiscal receipt.
        settlementFiscalClosed = true
        // No forced reconnect here. The session that printed the fiscal receipt is reused for the
        // original and then the copy.
        printNonFiscalDocumentOnce(originalInvoice, forceReconnect = false)
        printNonFiscalDocumentOnce(copyInvoice, forceReconnect = false)
        return fiscalResult.copy(
            message = "Фискален бон + фактура (Оригинал + Копие): OK",
        )
    }

    private fun printNonFiscalLines(api: DatecsCommands, document: FiscalNonFiscalDocument) {
        // A blank line is sent as a single space. With fiscal free-text wrapping on, lines go as
        // fiscal free text cut to the column width. Otherwise they go as plain non-fiscal text,
        // uncut.
        FiscalReceiptPrinter.linesForNonFiscalPrint(document).forEach { line ->
            when {
                line.isBlank() -> api.printNonFiscalText(" ")
                document.useFiscalFreeTextWrapping ->
                    api.printFreeFiscalText(safeFiscalText(line, document.printColumns))
                else -> api.printNonFiscalText(line)
            }
        }
    }

    override suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult> =
        io {
            var lastError: Throwable? = null
            for (attempt in 0..1) {
                val result =
                    runCatching {
                        // A retry disconnects and reconnects before printing again. No partly
                        // printed non-fiscal receipt is cancelled first.
                        printNonFiscalDocumentOnce(document, forceReconnect = attempt > 0)
                    }
                if (result.isSuccess) return@io result
                val error = result.exceptionOrNull()
                lastError = error
                if (error != null && isTransportFailure(error) && attempt == 0) {
                    disconnectInternal()
                    continue
                }
                if (error != null && isTransportFailure(error)) {
                    disconnectInternal()
                }
                return@io Result.failure(
                    error ?: IllegalStateException("Неуспешен нефискален печат."),
                )
            }
            Result.failure(lastError ?: IllegalStateException("Неуспешен нефискален печат."))
        }

    private fun printNonFiscalDocumentOnce(
        document: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        if (forceReconnect) {
            disconnectInternal()
        }
        ensureConnected()
        val api = api()
        // Open, body, close. A failure in between leaves the non-fiscal receipt as the device
        // holds it, because this method sends no cancel.
        api.openNonFiscalReceipt()
        printNonFiscalLines(api, document)
        api.closeNonFiscalReceipt()
        return FiscalPrintResult(message = "Нефискална фактура: OK")
    }

    // Walks the cause chain looking for I/O or link-loss symptoms.
    private fun isTransportFailure(error: Throwable): Boolean {
        // An error counts as a transport failure if the error or any of its causes is an
        // IOException, or has a message containing one of the listed phrases, ignoring case. A
        // wrapper whose cause is an IOException therefore counts.
        var current: Throwable? = error
        while (current != null) {
            when {
                current is IOException -> return true
                current.message?.contains("read failed", ignoreCase = true) == true -> return true
                current.message?.contains("read timeout", ignoreCase = true) == true -> return true
                current.message?.contains("Bluetooth", ignoreCase = true) == true -> return true
                current.message?.contains("прекъсна", ignoreCase = true) == true -> return true
            }
            current = current.cause
        }
        return false
    }

    override suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult> =
        printFiscalReceipt(document.sale)

    override suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> = io {
        var lastError: Throwable? = null
        for (attempt in 0..1) {
            // Same retry shape as printFiscalReceipt, except that attempt 1 forces a reconnect
            // itself.
            val result = runCatching { printStornoOnce(document, forceReconnect = attempt > 0) }
            if (result.isSuccess) return@io result
            val error = result.exceptionOrNull()
            lastError = error
            if (error != null && isTransportFailure(error) && attempt == 0) {
                disconnectInternal()
                continue
            }
            if (error != null && isTransportFailure(error)) {
                disconnectInternal()
            }
            return@io Result.failure(error ?: IllegalStateException("Неуспешен сторно печат."))
        }
        Result.failure(lastError ?: IllegalStateException("Неуспешен сторно печат."))
    }

    private fun printStornoOnce(document: FiscalStornoDocument, forceReconnect: Boolean): FiscalPrintResult {
        if (forceReconnect) {
            disconnectInternal()
        }
        ensureConnected()
        // The check comes after ensureConnected, because the group is known only once a session is
        // open.
        if (deviceGroup != "C") {
            throw DatecsFiscalException(
                "Сторно се поддържа само за Datecs Group C (DP-25X, WP-50X).",
            )
        }
        val api = api()
        // Clears any fiscal receipt left open before storno opens, ignoring errors from this
        // cancel.
        runCatching { api.cancelFiscalReceipt() }
        var receiptOpened = false
        try {
            openStornoReceiptVerified(api, document)
            receiptOpened = true
            FiscalReceiptPrinter.wrappedStornoDetailLines(document).forEach { line ->
                api.printFreeFiscalText(safeFiscalText(line, document.printColumns))
            }
            document.lines.forEach { line ->
                api.registerSale(
                    textRow1 = line.name,
                    taxGroup = saleTaxGroup(line.vatGroup),
                    singlePrice = salePrice(line.unitPrice),
                    quantity = saleQuantity(line.quantity),
                )
            }
            val payment =
                document.payments.firstOrNull()
                    ?: error("Липсва плащане за сторно фискален бон.")
            // Unlike a sale, storno pays the first payment's own amount, with the group C paid
            // mode and amount format.
            api.paymentTotal(
                textRow1 = "",
                paidMode = FiscalPaymentKindResolver.datecsPaidMode(payment.kind),
                inputAmount = DatecsCommands.formatAmount(payment.amount),
            )
            val closeResult = api.closeFiscalReceipt()
            val fiscalNumber =
                runCatching { api.readLastIssuedDocumentNumber() }.getOrNull()?.toString()
                    ?: closeResult?.second?.toString()
                    ?: closeResult?.first?.toString()
            return FiscalPrintResult(
                fiscalReceiptNumber = closeResult?.first?.toString(),
                receiptNumber = closeResult?.second?.toString(),
                fiscalDocumentNumber = fiscalNumber,
                unp = document.originalUnp,
                ecrId = deviceSerialNumber(),
                receiptDate =
                    LocalDateTime.now()
                        .format(
                            DateTimeFormatter
                                .ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
                        ),
                message = "Сторно фискален бон: OK",
            )
        } catch (ex: Exception) {
            if (receiptOpened) {
                runCatching { api.cancelFiscalReceipt() }
            }
            // Every failure is rewrapped with a storno prefix and keeps the original as its cause,
            // so isTransportFailure still finds an IOException underneath.
            throw if (ex is DatecsFiscalException) {
                DatecsFiscalException("Сторно: ${ex.message}", ex)
            } else {
                DatecsFiscalException("Сторно: ${ex.message ?: "грешка"}", ex)
            }
        }
    }

    // Tries each date format variant until the device accepts the storno opening.
    private fun openStornoReceiptVerified(api: DatecsCommands, document: FiscalStornoDocument) {
        val candidates = stornoOpenDateCandidates(document.originalDateTime)
        var lastError: Exception? = null
        candidates.forEachIndexed { index, dateTime ->
            if (index > 0) {
                runCatching { api.cancelFiscalReceipt() }
            }
            runCatching {
                api.openStornoReceipt(
                    operatorNumber = document.operatorNumber,
                    operatorPassword = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    stornoType = groupCStornoType(document.stornoReason),
                    originalDocumentNumber = document.originalReceiptNumber,
                    originalDateTime = dateTime,
                    originalFmNumber = document.originalFmNumber,
                    originalUnp = document.originalUnp,
                )
                // A reply without an error is not trusted on its own. The status bytes must also
                // show an open fiscal receipt, or this candidate fails.
                if (!isFiscalReceiptOpenNow()) {
                    throw DatecsFiscalException(
                        "ФУ не отвори сторно бон (дата=$dateTime). " +
                            "Проверете № ${document.originalReceiptNumber}, FM ${document.originalFmNumber}, УНП ${document.originalUnp}.",
                    )
                }
            }.onSuccess {
                // forEachIndexed is inline, so this returns from openStornoReceiptVerified itself
                // as soon as a candidate opens.
                return
            }.onFailure { err ->
                val failure =
                    err as? Exception
                        ?: Exception(err.message)
                lastError = failure
                // Only a device rejection moves on to the next date. Any other error, transport
                // errors included, stops the search at once.
                if (!isStornoOpenRejected(err)) {
                    throw failure
                }
            }
        }
        // After every candidate is rejected, the last rejection is thrown.
        throw lastError
            ?: DatecsFiscalException(
                "Неуспешно отваряне на сторно за бележка=${document.originalReceiptNumber} " +
                    "fm=${document.originalFmNumber} unp=${document.originalUnp}.",
            )
    }

    private fun isFiscalReceiptOpenNow(): Boolean =
        protocol?.statusBytes?.let { DatecsStatusChecker.isFiscalReceiptOpen(it) } ?: false

    private fun groupCStornoType(reason: String): String {
        // "E" maps to "0" and "T" to "2". "0", "1" and "2" pass through, and blank or any other
        // value becomes "1".
        return when (reason.trim()) {
            "E" -> "0"
            "T" -> "2"
            "0", "1", "2", "" -> reason.ifBlank { "1" }
            else -> "1"
        }
    }

    private fun stornoOpenDateCandidates(baseDateTime: String): List<String> {
        val trimmed = baseDateTime.trim()
        // Only an exact " DST" or " dst" suffix is removed; mixed case stays.
        val withoutDst = trimmed.removeSuffix(" DST").removeSuffix(" dst").trim()
        // The LinkedHashSet keeps insertion order and drops duplicates. The exact input is
        // therefore always tried first.
        val ordered = linkedSetOf(trimmed, withoutDst)
        // Each form also gets a copy with its seconds zeroed. For example, "... 10:20:30 DST"
        // yields the original, "... 10:20:30", "... 10:20:00 DST" and "... 10:20:00". Input with
        // no seconds adds nothing new.
        listOf(trimmed, withoutDst).forEach { value ->
            ordered.add(value.replace(Regex("""(\d{2}:\d{2}):\d{2}"""), "$1:00"))
        }
        return ordered.toList()
    }

    private fun isStornoOpenRejected(error: Throwable): Boolean {
        // Joins the non-empty messages of the whole cause chain, lowercased with Locale.US, so a
        // phrase matches at any depth.
        val messages =
            generateSequence(error) { it.cause }
                .mapNotNull { it.message?.trim()?.takeIf { msg -> msg.isNotEmpty() } }
                .joinToString(" ")
                .lowercase(Locale.US)
        return STORNO_OPEN_REJECTED_PHRASES.any { messages.contains(it) }
    }

    override suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult> =
        io {
            // Always returns a failure, but still runs under the lock.
            Result.failure(UnsupportedOperationException("Кредитно известие: предстои."))
        }

    private fun saleTaxGroup(vatGroup: String): String =
        if (deviceGroup == "C") {
            FiscalVatGroupParser.toGroupCTaxCode(vatGroup)
        } else {
            FiscalVatGroupParser.fromVatGroupName(vatGroup)
                ?: vatGroup.trim().take(1).ifBlank { "Б" }
        }

    private fun salePrice(amount: BigDecimal): String =
        if (deviceGroup == "C") {
            DatecsCommands.formatPrice(amount)
        } else {
            DatecsGroupAApi.formatAmount(amount)
        }

    private fun saleQuantity(quantity: BigDecimal): String =
        if (deviceGroup == "C") {
            DatecsCommands.formatQuantity(quantity)
        } else {
            DatecsGroupAApi.formatAmount(quantity)
        }

    private suspend fun runCmd(block: () -> Unit): Result<Unit> =
        io {
            // ensureConnected runs inside runCatching, so a failed reconnect comes back as
            // Result.failure and does not throw.
            runCatching {
                ensureConnected()
                block()
            }
        }

    private fun ensureConnected() {
        val cfg = config ?: error("Няма конфигурирано фискално устройство.")
        // Reconnects with a group guessed from the last known model, then resolves it again from
        // the model the new session reports.
        if (!connected || protocol == null) {
            val resolved =
                DatecsDeviceGroups.resolve(cfg, protocol?.deviceInfo?.deviceModel)
            val t = FiscalTransportFactory.create(cfg)
            val p = DatecsProtocol(t, resolved)
            // As in connect, a failed handshake closes the transport and rethrows. The old fields
            // are left as they were.
            val session = runCatching { p.openSession() }.onFailure { runCatching { t.close() } }.getOrThrow()
            deviceGroup = DatecsDeviceGroups.resolve(cfg, session.deviceModel)
            p.setDeviceGroup(deviceGroup)
            transport = t
            protocol = p
            connected = true
        }
    }

    private fun prepareFiscalInvoiceNumber(api: DatecsCommands, invoiceNumber: String?) {
        // A null or blank invoice number leaves the device's invoice interval untouched.
        val raw = invoiceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val target = FiscalInvoiceNumberParser.parse(raw)
        val display = FiscalInvoiceNumberParser.display(raw)
        var interval = api.readInvoiceInterval()
        // If the device already expects this number, nothing is changed. If it expects a higher
        // number, nothing is changed either: the method throws, because the device cannot go
        // backwards.
        if (interval.current == target) return
        if (interval.current > target) {
            throw DatecsFiscalException(
                "ФУ очаква фактура № ${interval.current}, системата издаде № $display.",
            )
        }
        val resetInterval =
            if (interval.start == 0L && interval.end == 0L) {
                FiscalInvoiceInterval(start = 0L, end = 0L, current = interval.current)
            } else {
                interval
            }
        // The interval sync helper may set a new interval on the device through the callback,
        // using the raw invoice number.
        FiscalInvoiceIntervalSync.prepareInterval(
            interval = resetInterval,
            invoiceNumber = raw,
            setInterval = { start, end -> api.setInvoiceInterval(start, end) },
        )
        // Read back to verify. For example, with target 105 and the device at 100, the method
        // throws unless the device now expects 105.
        interval = api.readInvoiceInterval()
        if (interval.current != target) {
            throw DatecsFiscalException(
                "ФУ не прие фактура № $display (следващ № ${interval.current}).",
            )
        }
    }

    companion object {
        /**
         * All phrases are lowercase, because they are matched against the lowercased text from
         * isStornoOpenRejected.
         */
        private val STORNO_OPEN_REJECTED_PHRASES =
            listOf(
                "забранена команда",
                "непозната команда",
                "непозволена команда",
                "command is not permitted",
                "commandnotpermitted",
            )
    }
}
