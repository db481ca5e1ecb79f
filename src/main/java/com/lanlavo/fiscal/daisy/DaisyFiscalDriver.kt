/*
 * Drives a Daisy fiscal device through a DaisyClient session over a FiscalTransport, as one
 * FiscalDeviceDriver. Each device call runs inside io, which moves to Dispatchers.IO and holds a
 * single mutex, so the connection fields change one call at a time. Simple commands go through
 * runCmd, which reconnects on demand from the stored config and drops the session after a
 * transport failure. Receipts, non-fiscal documents and storno go through printWithRetry, which
 * may reconnect and retry, but only for transport failures. Storno tries three command families in
 * turn, each with its own fallback formats, and moves on only when the device's error text matches
 * a rejection phrase.
 */
package com.lanlavo.fiscal.daisy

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
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalReceiptPaymentExecutor
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.FiscalTransportFactory

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one device session at a time. config is kept after disconnectInternal, so ensureConnected
 * can rebuild the session later without a new connect call.
 */
class DaisyFiscalDriver : FiscalDeviceDriver {

    override val brand = FiscalBrand.DAISY

    override fun devicePrintColumns(): Int? = super.devicePrintColumns()

    /**
     * Not reentrant: a block run under io must not call another io-wrapped method, or it waits on
     * itself.
     */
    private val mutex = Mutex()
    /**
     * Set only after openSession succeeds, together with client and deviceInfo; disconnectInternal
     * clears all three.
     */
    private var transport: FiscalTransport? = null
    private var client: DaisyClient? = null
    private var config: FiscalDeviceConfig? = null
    /**
     * Filled from openSession; supplies the serial and fiscal memory numbers for status and print
     * results.
     */
    private var deviceInfo: DaisyDeviceInfo? = null
    /**
     * With client != null, this is the test ensureConnected uses to skip reconnecting.
     */
    private var connected = false
    // Set when a settlement's fiscal receipt has closed: a retry would print it again.
    private var settlementFiscalClosed = false

    /**
     * Does nothing when already connected with an equal config. Otherwise it drops the old session
     * before opening a new one.
     */
    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> = io {
        runCatching {
            if (connected && client != null && this.config == config) {
                return@runCatching
            }
            disconnectInternal()
            // Stored before the session opens, so a failed connect still leaves ensureConnected a
            // config to retry with.
            this.config = config
            val t = FiscalTransportFactory.create(config)
            val c = DaisyClient(t)
            // If openSession throws, the new transport is closed and the error is rethrown, so
            // none of the fields below are set.
            val info = runCatching { c.openSession() }.onFailure { runCatching { t.close() } }.getOrThrow()
            transport = t
            client = c
            deviceInfo = info
            connected = true
        }
    }

    override suspend fun disconnect() {
        io {
            disconnectInternal()
        }
    }

    private fun disconnectInternal() {
        // A failing closeSession is ignored, so the state below is always cleared, even on a
        // broken link.
        runCatching { client?.closeSession() }
        transport = null
        client = null
        deviceInfo = null
        connected = false
    }

    /**
     * A blank or whitespace-only serial is reported as null rather than as an empty string.
     */
    override fun deviceSerialNumber(): String? =
        deviceInfo?.serialNumber?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * When disconnected, returns at once without touching the device. Otherwise it reports the
     * cached session info together with a fresh fiscalization flag.
     */
    override suspend fun getStatus(): FiscalDeviceStatus = io {
        if (!connected) {
            return@io FiscalDeviceStatus(
                connected = false,
                message = "Не е свързано.",
            )
        }
        val cfg = config
        val c = client
        runCatching { c?.getStatus() }
        val fiscalized = c?.isFiscalized()
        FiscalDeviceStatus(
            connected = true,
            serialNumber = deviceInfo?.serialNumber,
            fiscalMemoryNumber = deviceInfo?.fiscalMemoryNumber,
            deviceModel = deviceInfo?.deviceModel ?: cfg?.model?.displayName,
            isFiscalized = fiscalized,
            message = buildStatusMessage(cfg, fiscalized),
        )
    }

    /**
     * Only an explicit false adds the non-fiscalized (test mode) note. An unknown state (null)
     * shows the same text as fiscalized.
     */
    private fun buildStatusMessage(cfg: FiscalDeviceConfig?, fiscalized: Boolean?): String {
        val base = cfg?.summaryLine().orEmpty()
        return when (fiscalized) {
            false -> "$base · Нефискализирано (тестов режим — нефискални бонове)"
            true, null -> base
        }
    }

    /**
     * runCmd ensures a connection first, so client() is non-null here unless reconnecting failed,
     * and that failure has already been thrown.
     */
    override suspend fun printXReport(): Result<Unit> = runCmd { client()?.dailyReportX() }

    override suspend fun printZReport(): Result<Unit> = runCmd { client()?.dailyReportZ() }

    /**
     * Both bounds are sent as ddMMyy, so a day is six digits with no separators.
     */
    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> = runCmd {
        client()?.reportByDates(
            fromDdMmYy = formatPeriodDate(request.from),
            toDdMmYy = formatPeriodDate(request.to),
        )
    }

    /**
     * Sends the tablet's local clock: the date as dd-MM-yy and the time as HH:mm:ss, both read
     * from the same now value.
     */
    override suspend fun syncDateTime(): Result<Unit> = runCmd {
        val now = LocalDateTime.now()
        client()?.setDateTime(
            date = now.format(DATE_FORMAT),
            time = now.format(TIME_FORMAT),
        )
    }

    override suspend fun printDuplicate(): Result<Unit> = runCmd { client()?.printDuplicate() }

    /**
     * Uses the operator credentials from the stored config, not from a document, with the till and
     * VAT group from FiscalConstants.
     */
    override suspend fun printTestReceipt(): Result<Unit> = runCmd {
        val cfg = config ?: error("Липсва конфигурация.")
        val c = client() ?: error("Няма Daisy клиент.")
        c.printTestReceipt(cfg.operatorNumber, cfg.operatorPassword, FiscalConstants.TILL_NUMBER, FiscalConstants.TEST_VAT_GROUP)
    }

    override suspend fun printDiagnostic(): Result<Unit> = runCmd { client()?.printDiagnostic() }

    /**
     * Not routed through runCmd, so a transport failure here leaves the session state as it is
     * instead of dropping it.
     */
    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = io {
        runCatching {
            ensureConnected()
            client()?.cancelReceipt()
            // Waits until the device is ready again after the cancel, so the next command does not
            // reach a busy device.
            client()?.waitReady()
            Unit
        }
    }

    /**
     * The amount goes out unsigned, e.g. 20.00 becomes "20"; cashOut sends the same command with a
     * minus sign.
     */
    override suspend fun cashIn(amount: BigDecimal): Result<Unit> = runCmd {
        client()?.cashInOut(formatAmount(amount))
    }

    override suspend fun cashOut(amount: BigDecimal): Result<Unit> = runCmd {
        client()?.cashInOut(formatCashOut(amount))
    }

    /**
     * Invoices get three attempts and plain receipts two. Only transport failures are retried,
     * each time on a fresh connection.
     */
    override suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult> = io {
        val maxAttempts = if (document.invoiceBuyer != null) 3 else 2
        printWithRetry(maxAttempts) { reconnect ->
            printFiscalReceiptOnce(document, reconnect)
        }
    }

    /**
     * Prints one fiscal receipt or invoice and returns the numbers the device reports. When
     * forceReconnect is true, the current session is dropped first, so ensureConnected opens a new
     * one.
     */
    private fun printFiscalReceiptOnce(
        document: FiscalSaleDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        if (forceReconnect) {
            disconnectInternal()
        }
        ensureConnected()
        val c = client() ?: error("Няма Daisy клиент.")
        val invoiceBuyer = document.invoiceBuyer
        val isInvoice = invoiceBuyer != null
        // Invoices use the 120 s per-command timeout and plain receipts the 30 s one.
        val timeout = if (isInvoice) PRINT_LINE_TIMEOUT_MS else DEFAULT_LINE_TIMEOUT_MS
        // Becomes true once a receipt is open on the device. After that, any failure must cancel
        // the receipt so the device is not left mid-document.
        var receiptOpen = false
        try {
            if (invoiceBuyer != null) {
                // Runs before the invoice is opened: it lines up the device's next invoice number
                // with document.invoiceNumber, or throws before anything prints.
                prepareFiscalInvoiceNumber(c, document.invoiceNumber)
                c.startFiscalInvoiceReceipt(
                    operatorId = document.operatorNumber,
                    operatorPass = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
                FiscalReceiptPrinter.printInvoiceBuyer(c, invoiceBuyer)
            } else {
                openSaleReceipt(
                    c = c,
                    operatorNumber = document.operatorNumber,
                    operatorPassword = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    uniqueSaleNumber = document.uniqueSaleNumber,
                )
            }
            // Set only after the open (and, for invoices, the buyer block) succeeds. A failure in
            // those steps therefore skips the cancel.
            receiptOpen = true

            val receiptTitle = if (isInvoice) "Фискална фактура" else "Фискален бон"
            FiscalReceiptPrinter.wrappedDetailLines(document).forEach { line ->
                c.printFreeText(line, responseTimeoutMs = timeout)
                if (isInvoice) {
                    // Pauses 120 ms between free-text lines on invoices only.
                    Thread.sleep(FREE_TEXT_PACE_MS)
                }
            }

            // Each line is sent as unit price and quantity. formatAmount strips trailing zeros, so
            // 2.500 goes out as "2.5".
            document.lines.forEach { line ->
                c.saleItem(
                    text1 = line.name,
                    taxGroup = line.vatGroup,
                    price = formatAmount(line.unitPrice),
                    quantity = formatAmount(line.quantity),
                    responseTimeoutMs = timeout,
                )
            }

            // Only the first payment is used. paymentSteps turns it into one or more device
            // payment commands against the computed fiscal total.
            val payment = document.payments.firstOrNull()
                ?: error("Липсва плащане.")
            val total = FiscalReceiptPrinter.fiscalTotal(document)
            FiscalReceiptPaymentExecutor.paymentSteps(
                brand = FiscalBrand.DAISY,
                fiscalTotal = total,
                payment = payment,
            ).forEach { step ->
                c.totalPayment(
                    text1 = step.label,
                    text2 = "",
                    paidMode = step.paidMode,
                    amount = formatAmount(step.amount),
                    responseTimeoutMs = timeout,
                )
            }
            // waitReady before reading the last issued number, so the read sees the document just
            // closed. Numbers the device does not return stay null in the result. Once closed, the
            // receipt has printed: a failed wait or read must not fail it (and so print it again).
            val docNums = c.endFiscalReceipt()
            // Wait and read failures are swallowed here, so fiscalDocumentNumber may be null even
            // though the receipt printed.
            runCatching { c.waitReady() }
            val nonFiscal = runCatching { c.readLastIssuedDocumentNumber() }.getOrNull()
            return FiscalPrintResult(
                fiscalReceiptNumber = docNums?.first?.toString(),
                receiptNumber = docNums?.second?.toString(),
                fiscalDocumentNumber = nonFiscal?.toString(),
                unp = document.uniqueSaleNumber,
                ecrId = deviceSerialNumber(),
                receiptDate = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
                ),
                message = "$receiptTitle: OK",
            )
        } catch (e: Exception) {
            // Cancel and wait are each wrapped in runCatching, so a failed cleanup cannot hide the
            // original error.
            if (receiptOpen) {
                runCatching { c.cancelReceipt() }
                runCatching { c.waitReady() }
            }
            // Adds the note that the open receipt was cancelled whenever receiptOpen was set, and
            // wraps any non-Daisy error in a DaisyFiscalException.
            throw when {
                e is DaisyFiscalException && receiptOpen ->
                    DaisyFiscalException("${e.message} Отвореният бон е анулиран.", e)
                e is DaisyFiscalException -> e
                else -> DaisyFiscalException(
                    buildString {
                        append(e.message ?: "Грешка при печат.")
                        if (receiptOpen) {
                            append(" Отвореният бон е анулиран.")
                        }
                    },
                    e,
                )
            }
        }
    }

    /**
     * Runs print up to maxAttempts times; every attempt after the first is told to reconnect. Only
     * transport failures are retried: any other error returns at once, so a device-side rejection
     * is never printed twice, and none is retried after a settlement's fiscal receipt has closed.
     * With maxAttempts = 3 the waits are 800 ms after the first and second failures, and the third
     * failure is returned.
     */
    private fun <T> printWithRetry(
        maxAttempts: Int,
        print: (forceReconnect: Boolean) -> T,
    ): Result<T> {
        var lastError: Throwable? = null
        // Cleared for each call, because printSettlementBonAndNonFiscalInvoiceOnce sets it during
        // an attempt to stop retries once its fiscal receipt has closed.
        settlementFiscalClosed = false
        repeat(maxAttempts) { attemptIndex ->
            val reconnect = attemptIndex > 0
            // The first attempt uses the existing session; every later attempt passes true, so the
            // print function reconnects.
            val outcome = runCatching { print(reconnect) }
            if (outcome.isSuccess) {
                return outcome
            }
            lastError = outcome.exceptionOrNull()
            // Retries only when all hold: the error is a transport failure, attempts remain, and
            // no settlement receipt has closed. Example with maxAttempts 2: an IOException on
            // attempt 0 disconnects, waits 800 ms and retries; a device rejection on attempt 0
            // returns at once.
            if (lastError != null && isTransportFailure(lastError) && attemptIndex != maxAttempts - 1 && !settlementFiscalClosed) {
                disconnectInternal()
                Thread.sleep(800L)
            } else {
                // On the final or non-retried failure, a transport error still clears the session,
                // so the next call reconnects instead of reusing a dead link.
                if (lastError != null && isTransportFailure(lastError)) {
                    disconnectInternal()
                }
                return Result.failure(wrapPrintError(lastError))
            }
        }
        // Reached only when maxAttempts is zero or less, in which case lastError is still null and
        // a generic failure is returned.
        return Result.failure(wrapPrintError(lastError))
    }

    /**
     * Leaves DaisyFiscalException as it is and turns an IOException into a Bluetooth connection
     * message. That message itself matches isTransportFailure, through its Bluetooth and
     * "прекъсна" substrings.
     */
    private fun wrapPrintError(error: Throwable?): Exception = when {
        error == null -> IllegalStateException("Неуспешен фискален печат.")
        error is DaisyFiscalException -> error
        error is IOException -> DaisyFiscalException(
            "Bluetooth връзката с ФУ прекъсна. Дръжте таблета близо до устройството и опитайте отново.",
            error,
        )
        else -> error as? Exception ?: Exception(error.message ?: "Неуспешен фискален печат.", error)
    }

    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> = io {
        // Two attempts. After the fiscal receipt closes, settlementFiscalClosed blocks a second
        // attempt.
        printWithRetry(2) { reconnect ->
            printSettlementBonAndNonFiscalInvoiceOnce(
                fiscalDocument = fiscalDocument,
                originalInvoice = originalInvoice,
                copyInvoice = copyInvoice,
                forceReconnect = reconnect,
            )
        }
    }

    /**
     * The fiscal receipt may reconnect, but the two invoice copies never do, so all three go over
     * the same session. A failure in a copy fails the whole call, and is not retried, as that would
     * print the fiscal receipt again.
     */
    private fun printSettlementBonAndNonFiscalInvoiceOnce(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        val fiscalResult = printFiscalReceiptOnce(fiscalDocument, forceReconnect)
        // Set right after the fiscal receipt succeeds: from here on, a transport failure in the
        // copies ends the call instead of retrying.
        settlementFiscalClosed = true
        printNonFiscalDocumentOnce(originalInvoice, forceReconnect = false)
        printNonFiscalDocumentOnce(copyInvoice, forceReconnect = false)
        // Keeps the fiscal numbers from the receipt; only the message changes to describe the
        // three printed parts.
        return fiscalResult.copy(
            message = "Фискален бон + фактура (Оригинал + Копие): OK",
        )
    }

    /**
     * A blank line goes out as a single space, so the empty line still prints.
     * useFiscalFreeTextWrapping chooses between the free-text command and the non-fiscal text
     * command for the other lines.
     */
    private fun printNonFiscalLines(c: DaisyClient, document: FiscalNonFiscalDocument) {
        FiscalReceiptPrinter.linesForNonFiscalPrint(document).forEach { line ->
            if (line.isBlank()) {
                c.printNonFiscalText(" ")
            } else if (document.useFiscalFreeTextWrapping) {
                c.printFreeText(line, PRINT_LINE_TIMEOUT_MS)
            } else {
                c.printNonFiscalText(line, responseTimeoutMs = PRINT_LINE_TIMEOUT_MS)
            }
        }
    }

    override suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult> = io {
        // Two attempts; the second reconnects, but only after a transport failure.
        printWithRetry(2) { reconnect ->
            printNonFiscalDocumentOnce(document, forceReconnect = reconnect)
        }
    }

    private fun printNonFiscalDocumentOnce(
        document: FiscalNonFiscalDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        // Unlike the fiscal path, nothing here cancels an open non-fiscal receipt if a later step
        // throws.
        if (forceReconnect) {
            disconnectInternal()
        }
        ensureConnected()
        val c = client() ?: error("Няма Daisy клиент.")

        // Waits before opening, so a device still busy with an earlier document is not given a new
        // open command.
        c.waitReady()
        c.openNonFiscalReceipt()
        printNonFiscalLines(c, document)
        c.closeNonFiscalReceipt()
        // Waits after closing, so the next call, such as the second invoice copy in a settlement,
        // finds the device ready.
        c.waitReady()

        return FiscalPrintResult(
            message = "Нефискална фактура: OK",
        )
    }

    /**
     * Has no io of its own and delegates straight to printFiscalReceipt, so the mutex is taken
     * only once.
     */
    override suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult> =
        printFiscalReceipt(document.sale)

    /**
     * Each attempt runs the full chain of storno strategies. Only a transport failure in the final
     * error leads to a reconnect and a second pass.
     */
    override suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult> = io {
        printWithRetry(2) { reconnect ->
            printStornoOnce(document, forceReconnect = reconnect)
        }
    }

    @Throws(DaisyFiscalException::class)
    private fun printStornoOnce(
        document: FiscalStornoDocument,
        forceReconnect: Boolean,
    ): FiscalPrintResult {
        if (forceReconnect) {
            disconnectInternal()
        }
        ensureConnected()
        val c = client() ?: error("Няма Daisy клиент.")

        // Clears any receipt left open by an earlier strategy before the next one runs.
        // runCatching keeps every failure, transport errors included, from stopping the chain.
        fun tryStornoStrategy(printBlock: () -> Unit): Result<Unit> {
            resetReceipt(c)
            return runCatching { printBlock() }
        }

        // Order is Compact S, then Group C, then Group B. The first strategy that gets through
        // payment closes the receipt through buildStornoPrintResult.
        val compactS = tryStornoStrategy { printStornoCompactS(c, document) }
        if (compactS.isSuccess) {
            return buildStornoPrintResult(c, document)
        }
        val groupC = tryStornoStrategy { printStornoGroupC(c, document) }
        if (groupC.isSuccess) {
            return buildStornoPrintResult(c, document)
        }
        val groupB = tryStornoStrategy { printStornoGroupB(c, document) }
        if (groupB.isSuccess) {
            return buildStornoPrintResult(c, document)
        }
        // All three strategies failed. The device is reset, and the error lists each strategy's
        // message, with the Group B error as its cause.
        resetReceipt(c)
        throw DaisyFiscalException(
            "Сторно не успя (Compact S: ${compactS.exceptionOrNull()?.message}; " +
                "Group C: ${groupC.exceptionOrNull()?.message}; Group B: ${groupB.exceptionOrNull()?.message})",
            groupB.exceptionOrNull(),
        )
    }

    /**
     * Both steps ignore their errors, so this is safe to call even when no receipt is open.
     */
    private fun resetReceipt(c: DaisyClient) {
        runCatching { c.cancelReceipt() }
        runCatching { c.waitReady() }
    }

    /**
     * Open failures are wrapped without the cancelled note. Failures after the open reset the
     * receipt and carry that note.
     */
    private fun printStornoCompactS(c: DaisyClient, document: FiscalStornoDocument) {
        var opened = false
        try {
            openStornoReceiptCompactSVerified(c, document)
            opened = true
        } catch (e: DaisyFiscalException) {
            throw DaisyFiscalException("Сторно (отваряне cmd 48 Compact S): ${e.message}", e)
        } catch (e: Exception) {
            throw DaisyFiscalException("Сторно (отваряне cmd 48 Compact S): ${e.message ?: "грешка"}", e)
        }
        try {
            c.waitReady()
            printStornoDetailTextLines(c, document)
            registerStornoLinesCompactS(c, document)
            payStornoCompactS(c, document)
        } catch (e: Exception) {
            if (opened) {
                resetReceipt(c)
            }
            throw wrapStornoStepError(e, opened)
        }
    }

    /**
     * Tries each open date candidate in turn and returns at the first one that leaves a fiscal
     * receipt open on the device.
     */
    private fun openStornoReceiptCompactSVerified(
        c: DaisyClient,
        document: FiscalStornoDocument,
    ) {
        // Computed once and reused for every date candidate.
        val receiptRef = DaisyStornoDateTime.toCompactSReceiptNumber(document.originalReceiptNumber)
        var lastError: Exception? = null
        compactSOpenDateCandidates(document.originalDateTime).forEachIndexed { index, openDateTime ->
            if (index > 0) {
                // Clears whatever the previous candidate left before the next open command is
                // sent.
                resetReceipt(c)
            }
            val attempt = runCatching {
                c.startStornoReceiptCompactS(
                    operatorId = document.operatorNumber,
                    originalUnp = document.originalUnp,
                    stornoTypeCode = compactSStornoType(document.stornoReason),
                    originalReceiptNumberPadded = receiptRef,
                    originalDateTime = openDateTime,
                    originalFmNumber = document.originalFmNumber,
                )
                c.waitReady()
                // A command that returned without error but opened no receipt counts as a failure.
                // That message has none of the rejection phrases, so the loop stops there and
                // throws.
                if (!c.isFiscalReceiptOpenNow()) {
                    throw DaisyFiscalException(
                        "cmd 48: ФУ не отвори сторно бон (дата=$openDateTime, бележка=$receiptRef). " +
                            "Проверете УНП ${document.originalUnp}, FM ${document.originalFmNumber}.",
                    )
                }
            }
            if (attempt.isSuccess) {
                return
            }
            val cause = attempt.exceptionOrNull()
            lastError = (cause as? Exception) ?: Exception(cause?.message)
            // Only errors whose text matches a rejection phrase go on to the next date candidate;
            // every other error is thrown at once.
            if (cause != null && !isStornoCommandRejected(cause)) {
                throw lastError!!
            }
        }
        // lastError is null only when the candidate list is empty, and then the context hint error
        // is thrown.
        throw lastError
            ?: DaisyFiscalException(
                "cmd 48: неуспешно отваряне на сторно за ${stornoOpenContextHint(document)}.",
            )
    }

    /**
     * Used between line-format retries: cancels the receipt with the rejected lines, pauses 400
     * ms, and opens a fresh storno receipt, so the next format starts on an empty receipt.
     */
    private fun reopenStornoReceiptCompactS(c: DaisyClient, document: FiscalStornoDocument) {
        resetReceipt(c)
        Thread.sleep(400L)
        openStornoReceiptCompactSVerified(c, document)
        c.waitReady()
    }

    private fun printStornoDetailTextLines(c: DaisyClient, document: FiscalStornoDocument) {
        FiscalReceiptPrinter.wrappedStornoDetailLines(document).forEach { line ->
            // Грешките при текстовите редове се пренебрегват.
            runCatching {
                stornoStep("текст cmd 54") {
                    c.printFreeText(line, responseTimeoutMs = PRINT_LINE_TIMEOUT_MS)
                }
            }
        }
    }

    /**
     * Compact S sends the line total, not the unit price: 3 × 2.50 goes out as "7.50". The second
     * format differs only in using the fixed text "Суми" in place of the item name.
     */
    private fun registerStornoLinesCompactS(c: DaisyClient, document: FiscalStornoDocument) {
        // Takes the parsed VAT letter if the parser knows the group. Otherwise it uses the first
        // character of the raw group, or "Б" when that is blank.
        val vatSuffix: (FiscalSaleLine) -> String = { line ->
            FiscalVatGroupParser.fromVatGroupName(line.vatGroup)
                ?: line.vatGroup.trim().take(1).ifBlank { "Б" }
        }
        runStornoLineStrategies(
            c = c,
            document = document,
            lineStrategies = listOf(
                "cmd 49 Compact S (име+сума)" to { line: FiscalSaleLine ->
                    c.saleItemStornoCompactS(
                        line.name,
                        vatSuffix(line),
                        formatStornoPrice(line.unitPrice.multiply(line.quantity)),
                        PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 49 Compact S (Суми)" to { line: FiscalSaleLine ->
                    c.saleItemStornoCompactS(
                        "Суми",
                        vatSuffix(line),
                        formatStornoPrice(line.unitPrice.multiply(line.quantity)),
                        PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
            reopenBeforeRetry = {
                reopenStornoReceiptCompactS(c, document)
            },
            contextHint = stornoOpenContextHint(document),
        )
    }

    /**
     * Uses only the first payment, and only the paid mode of the first step paymentSteps returns.
     * The amount is the payment's absolute value at two decimals.
     */
    private fun payStornoCompactS(c: DaisyClient, document: FiscalStornoDocument) {
        val payment = document.payments.firstOrNull()
            ?: error("Липсва плащане.")
        val step = FiscalReceiptPaymentExecutor.paymentSteps(FiscalBrand.DAISY, payment.amount, payment).first()
        val text = formatStornoPrice(payment.amount)
        runStornoPayStrategies(
            listOf(
                "cmd 53 Compact S \\tP" to {
                    c.totalPaymentStornoGroupB(
                        paidMode = step.paidMode,
                        inputAmount = text,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * Gives the date as converted, plus a version without a trailing " DST" when there is one,
     * skipping any that fail to convert. If none converts, ifEmpty converts again outside
     * runCatching, so the conversion error reaches the caller instead of an empty list.
     */
    private fun compactSOpenDateCandidates(baseDateTime: String): List<String> {
        val trimmed = baseDateTime.trim()
        return buildList {
            runCatching { add(DaisyStornoDateTime.toCompactSOpenDateTime(trimmed)) }
            val noDst = trimmed.removeSuffix(" DST").removeSuffix(" dst").trim()
            if (noDst != trimmed) {
                runCatching { add(DaisyStornoDateTime.toCompactSOpenDateTime(noDst)) }
            }
        }.distinct().ifEmpty { listOf(DaisyStornoDateTime.toCompactSOpenDateTime(trimmed)) }
    }

    /**
     * Digit or letter reasons map to the two-character Compact S codes; anything unrecognised
     * becomes "R0", the same as reason 1.
     */
    private fun compactSStornoType(reason: String): String =
        when (reason.trim()) {
            "0", "E", "E0" -> "E0"
            "2", "T", "T0" -> "T0"
            "1", "R", "R0" -> "R0"
            else -> "R0"
        }

    /**
     * The date is converted before the open, so a bad original date fails this strategy without
     * sending any command.
     */
    private fun printStornoGroupB(c: DaisyClient, document: FiscalStornoDocument) {
        var opened = false
        val openDateTime = try {
            DaisyStornoDateTime.toGroupBOpenDateTime(document.originalDateTime)
        } catch (e: Exception) {
            throw wrapStornoStepError(e, opened)
        }
        try {
            c.startStornoReceiptGroupB(
                operatorId = document.operatorNumber,
                operatorPass = document.operatorPassword,
                originalUnp = document.originalUnp,
                tillNumber = document.tillNumber,
                stornoType = groupBStornoType(document.stornoReason),
                originalDocumentNumber = document.originalReceiptNumber,
                originalDateTime = openDateTime,
                originalFmNumber = document.originalFmNumber,
            )
            opened = true
        } catch (e: DaisyFiscalException) {
            throw DaisyFiscalException("Сторно (отваряне cmd 46): ${e.message}", e)
        } catch (e: Exception) {
            throw DaisyFiscalException("Сторно (отваряне cmd 46): ${e.message ?: "грешка"}", e)
        }
        try {
            c.waitReady()
            printStornoDetailTextLines(c, document)
            registerStornoLinesGroupB(c, document)
            payStornoGroupB(c, document)
        } catch (e: Exception) {
            if (opened) {
                resetReceipt(c)
            }
            throw wrapStornoStepError(e, opened)
        }
    }

    /**
     * Same shape as printStornoCompactS, but opens with the Group C command and its own date
     * candidates.
     */
    private fun printStornoGroupC(c: DaisyClient, document: FiscalStornoDocument) {
        var opened = false
        try {
            openStornoReceiptGroupCVerified(c, document)
            opened = true
        } catch (e: DaisyFiscalException) {
            throw DaisyFiscalException("Сторно (отваряне cmd 43): ${e.message}", e)
        } catch (e: Exception) {
            throw DaisyFiscalException("Сторно (отваряне cmd 43): ${e.message ?: "грешка"}", e)
        }
        try {
            c.waitReady()
            printStornoDetailTextLines(c, document)
            registerStornoLinesGroupC(c, document)
            payStornoGroupC(c, document)
        } catch (e: Exception) {
            if (opened) {
                resetReceipt(c)
            }
            throw wrapStornoStepError(e, opened)
        }
    }

    /**
     * Same loop as the Compact S version. The open command's reply is kept only to show in the
     * error when no receipt opened.
     */
    private fun openStornoReceiptGroupCVerified(c: DaisyClient, document: FiscalStornoDocument) {
        val openDateCandidates = stornoOpenDateCandidates(document.originalDateTime)
        var lastError: Exception? = null
        openDateCandidates.forEachIndexed { index, openDateTime ->
            if (index > 0) {
                resetReceipt(c)
            }
            val attempt = runCatching {
                val confirmedDate = c.startStornoReceiptGroupC(
                    operatorId = document.operatorNumber,
                    operatorPass = document.operatorPassword,
                    tillNumber = document.tillNumber,
                    stornoType = groupCStornoType(document.stornoReason),
                    originalDocumentNumber = document.originalReceiptNumber,
                    originalDateTime = openDateTime,
                    originalFmNumber = document.originalFmNumber,
                    originalUnp = document.originalUnp,
                )
                c.waitReady()
                if (!c.isFiscalReceiptOpenNow()) {
                    throw DaisyFiscalException(
                        "cmd 43: ФУ не отвори сторно бон (дата=$openDateTime, отговор=$confirmedDate). " +
                            "Проверете № ${document.originalReceiptNumber}, FM ${document.originalFmNumber}, " +
                            "УНП ${document.originalUnp}.",
                    )
                }
            }
            if (attempt.isSuccess) {
                return
            }
            val cause = attempt.exceptionOrNull()
            lastError = (cause as? Exception) ?: Exception(cause?.message)
            if (cause != null && !isStornoCommandRejected(cause)) {
                throw lastError!!
            }
        }
        throw lastError
            ?: DaisyFiscalException(
                "cmd 43: неуспешно отваряне на сторно за ${stornoOpenContextHint(document)}.",
            )
    }

    /**
     * Simply forwards to the verified open, so retries between line formats use the same date
     * fallback.
     */
    private fun openStornoReceiptGroupC(c: DaisyClient, document: FiscalStornoDocument) {
        openStornoReceiptGroupCVerified(c, document)
    }

    private fun reopenStornoReceiptGroupC(c: DaisyClient, document: FiscalStornoDocument) {
        resetReceipt(c)
        Thread.sleep(400L)
        openStornoReceiptGroupC(c, document)
        c.waitReady()
    }

    /**
     * Tries six line formats in order, varying the command, the VAT form (Group C code 1-4 or the
     * raw letter) and the number format. Between formats the receipt is reopened, so earlier lines
     * are discarded.
     */
    private fun registerStornoLinesGroupC(c: DaisyClient, document: FiscalStornoDocument) {
        val vatTax: (FiscalSaleLine) -> String = { line ->
            FiscalVatGroupParser.toGroupCTaxCode(line.vatGroup)
        }
        runStornoLineStrategies(
            c = c,
            document = document,
            lineStrategies = listOf(
                "cmd 49 Group C (ДДС 1-4)" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupC(
                        singlePrice = formatStornoPrice(line.unitPrice),
                        quantity = formatStornoQuantity(line.quantity),
                        taxGroup = vatTax(line),
                        text = line.name,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 49 Daisy тяло (+) буква" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupC49DaisyBody(
                        text = line.name,
                        taxGroup = line.vatGroup,
                        singlePrice = formatDaisyAmount(line.unitPrice),
                        quantity = formatDaisyAmount(line.quantity),
                        correction = false,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 49 Daisy тяло (+) ДДС 1-4" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupC49DaisyBody(
                        text = line.name,
                        taxGroup = vatTax(line),
                        singlePrice = formatDaisyAmount(line.unitPrice),
                        quantity = formatDaisyAmount(line.quantity),
                        correction = false,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 52 Daisy (+)" to { line: FiscalSaleLine ->
                    c.saleItem(
                        text1 = line.name,
                        taxGroup = line.vatGroup,
                        price = formatDaisyAmount(line.unitPrice),
                        quantity = formatDaisyAmount(line.quantity),
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 52 Daisy корекция (-)" to { line: FiscalSaleLine ->
                    c.saleItemCorrection(
                        text1 = line.name,
                        taxGroup = line.vatGroup,
                        price = formatDaisyAmount(line.unitPrice),
                        quantity = formatDaisyAmount(line.quantity),
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 49 compact (ДДС 1-4)" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupCCompact(
                        singlePrice = formatStornoPrice(line.unitPrice),
                        quantity = formatStornoQuantity(line.quantity),
                        taxGroup = vatTax(line),
                        text = line.name,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
            reopenBeforeRetry = {
                reopenStornoReceiptGroupC(c, document)
            },
            contextHint = stornoOpenContextHint(document),
        )
    }

    private fun stornoOpenContextHint(document: FiscalStornoDocument): String =
        "унп=${document.originalUnp} бележка=${document.originalReceiptNumber} fm=${document.originalFmNumber} dt=${document.originalDateTime}"

    /**
     * For a value ending in 14:35:27 DST this gives four candidates: the value itself, the value
     * without DST, and each of those with the seconds set to 00. distinct drops repeats, for
     * example when there is no DST suffix.
     */
    private fun stornoOpenDateCandidates(baseDateTime: String): List<String> {
        val trimmed = baseDateTime.trim()
        return buildList {
            add(trimmed)
            val noDst = trimmed.removeSuffix(" DST").removeSuffix(" dst").trim()
            if (noDst != trimmed) add(noDst)
            listOf(trimmed, noDst).forEach { base ->
                add(base.replace(Regex("(\\d{2}:\\d{2}):\\d{2}"), "$1:00"))
            }
        }.distinct()
    }

    /**
     * Passes no reopenBeforeRetry, so the next format runs on the receipt as it is, with no cancel
     * and reopen in between.
     */
    private fun registerStornoLinesGroupB(c: DaisyClient, document: FiscalStornoDocument) {
        runStornoLineStrategies(
            c = c,
            document = document,
            lineStrategies = listOf(
                "cmd 49 Group B" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupB(
                        text = line.name,
                        taxGroup = line.vatGroup,
                        singlePrice = formatStornoPrice(line.unitPrice),
                        quantity = formatStornoQuantity(line.quantity),
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 52 Group B" to { line: FiscalSaleLine ->
                    c.saleItemStornoGroupB52(
                        text = line.name,
                        taxGroup = line.vatGroup,
                        singlePrice = formatStornoPrice(line.unitPrice),
                        quantity = formatStornoQuantity(line.quantity),
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 52 Daisy (+)" to { line: FiscalSaleLine ->
                    c.saleItem(
                        text1 = line.name,
                        taxGroup = line.vatGroup,
                        price = formatStornoPrice(line.unitPrice),
                        quantity = formatStornoQuantity(line.quantity),
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * Runs every document line with one format, and returns as soon as a format gets through all
     * lines. A line error that is not a rejection is rethrown at once. If every format is
     * rejected, the error lists each attempt with the first line of its message.
     */
    private fun runStornoLineStrategies(
        c: DaisyClient,
        document: FiscalStornoDocument,
        lineStrategies: List<Pair<String, (FiscalSaleLine) -> Unit>>,
        reopenBeforeRetry: (() -> Unit)? = null,
        contextHint: String = "",
    ) {
        val attempted = mutableListOf<String>()
        var lastError: Exception? = null
        lineStrategies.forEachIndexed { attemptIndex, (strategyName, printLine) ->
            if (attemptIndex > 0 && reopenBeforeRetry != null) {
                reopenBeforeRetry()
            }
            val attempt = runCatching {
                document.lines.forEach { line ->
                    stornoStep("артикул $strategyName") {
                        printLine(line)
                    }
                }
            }
            val cause = attempt.exceptionOrNull() ?: return
            lastError = (cause as? Exception) ?: Exception(cause.message, cause)
            // Keeps only the first line of a possibly multi-line device message, so the combined
            // summary stays one line per format.
            val reason = cause.message?.lineSequence()?.firstOrNull()?.trim() ?: ""
            attempted += "$strategyName: $reason"
            if (!isStornoCommandRejected(cause)) {
                throw cause
            }
        }
        val hintPart = if (contextHint.isNotBlank()) " [$contextHint]" else ""
        throw DaisyFiscalException(
            "Сторно (артикули): опити: ${attempted.joinToString("; ")}$hintPart",
            lastError,
        )
    }

    /**
     * First sends the Group C payment, with the paid mode taken from the Datecs mapping of the
     * payment kind, then falls back to the Daisy tab-P form with the paid mode from paymentSteps.
     */
    private fun payStornoGroupC(c: DaisyClient, document: FiscalStornoDocument) {
        val payment = document.payments.firstOrNull()
            ?: error("Липсва плащане.")
        val amount = formatStornoPrice(payment.amount)
        val daisyStep = FiscalReceiptPaymentExecutor.paymentSteps(FiscalBrand.DAISY, payment.amount, payment).first()
        runStornoPayStrategies(
            listOf(
                "cmd 53 Group C (0=брой)" to {
                    c.totalPaymentGroupC(
                        paidMode = FiscalPaymentKindResolver.datecsPaidMode(payment.kind),
                        inputAmount = amount,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 53 Daisy \\tP" to {
                    c.totalPaymentStornoGroupB(
                        paidMode = daisyStep.paidMode,
                        inputAmount = amount,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * Same two payment forms as Group C, but in the opposite order.
     */
    private fun payStornoGroupB(c: DaisyClient, document: FiscalStornoDocument) {
        val payment = document.payments.firstOrNull()
            ?: error("Липсва плащане.")
        val daisyStep = FiscalReceiptPaymentExecutor.paymentSteps(FiscalBrand.DAISY, payment.amount, payment).first()
        val amount = formatStornoPrice(payment.amount)
        runStornoPayStrategies(
            listOf(
                "cmd 53 Daisy \\tP" to {
                    c.totalPaymentStornoGroupB(
                        paidMode = daisyStep.paidMode,
                        inputAmount = amount,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
                "cmd 53 Group C" to {
                    c.totalPaymentGroupC(
                        paidMode = FiscalPaymentKindResolver.datecsPaidMode(payment.kind),
                        inputAmount = amount,
                        responseTimeoutMs = PRINT_LINE_TIMEOUT_MS,
                    )
                },
            ),
        )
    }

    /**
     * Returns at the first form the device accepts. A non-rejection error is rethrown at once. If
     * every form is rejected, the last error is thrown, and the fixed message is used only for an
     * empty list.
     */
    private fun runStornoPayStrategies(payStrategies: List<Pair<String, () -> Unit>>) {
        var lastError: Exception? = null
        payStrategies.forEach { (strategyName, payAttempt) ->
            val attempt = runCatching {
                stornoStep("плащане $strategyName") {
                    payAttempt()
                }
            }
            val cause = attempt.exceptionOrNull() ?: return
            lastError = (cause as? Exception) ?: Exception(cause.message, cause)
            if (!isStornoCommandRejected(cause)) {
                throw cause
            }
        }
        throw lastError ?: DaisyFiscalException("Сторно (плащане): ФУ отхвърли всички формати.")
    }

    /**
     * Closes the storno receipt. unp is the original sale's UNP, since the storno is tied to that
     * sale.
     */
    private fun buildStornoPrintResult(c: DaisyClient, document: FiscalStornoDocument): FiscalPrintResult {
        val docNums = c.endFiscalReceipt()
        // The storno has printed once closed: a failed wait must not fail it (and so print it again).
        runCatching { c.waitReady() }
        // A failed read leaves fiscalDocumentNumber null instead of failing a storno that has
        // already printed.
        val nonFiscal = runCatching { c.readLastIssuedDocumentNumber() }.getOrNull()
        return FiscalPrintResult(
            fiscalReceiptNumber = docNums?.first?.toString(),
            receiptNumber = docNums?.second?.toString(),
            fiscalDocumentNumber = nonFiscal?.toString(),
            unp = document.originalUnp,
            ecrId = deviceSerialNumber(),
            receiptDate = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            ),
            message = "Сторно фискален бон: OK",
        )
    }

    /**
     * Group B takes a single letter: digits 0/1/2 map to E/R/T, and anything else becomes "R".
     */
    private fun groupBStornoType(reason: String): String =
        when (reason.trim()) {
            "0", "E" -> "E"
            "2", "T" -> "T"
            "1", "R" -> "R"
            else -> "R"
        }

    /**
     * Letters map to digits (E→0, R→1, T→2). The digits 0, 1 and 2 pass through, and a blank
     * reason or any other value becomes "1".
     */
    private fun groupCStornoType(reason: String): String =
        when (reason.trim()) {
            "E" -> "0"
            "R" -> "1"
            "T" -> "2"
            "0", "1", "2", "" -> reason.ifBlank { "1" }
            else -> "1"
        }

    /**
     * Adds the step label to the error message. Nested steps stack their labels, and the cause
     * chain keeps the device's own text for isStornoCommandRejected.
     */
    private fun stornoStep(label: String, block: () -> Unit) {
        try {
            block()
        } catch (e: DaisyFiscalException) {
            throw DaisyFiscalException("Сторно ($label): ${e.message}", e)
        } catch (e: Exception) {
            throw DaisyFiscalException("Сторно ($label): ${e.message ?: "грешка"}", e)
        }
    }

    /**
     * Joins every non-empty message along the cause chain, so a rejection phrase is still found
     * after stornoStep and the open wrappers have added their prefixes.
     */
    private fun isStornoCommandRejected(error: Throwable): Boolean {
        val messages = generateSequence(error) { it.cause }
            .mapNotNull { it.message?.trim()?.takeIf { msg -> msg.isNotEmpty() } }
            .joinToString(" ")
        // The phrases are stored in lowercase; lowercase also folds Cyrillic letters, so the
        // device's casing does not matter.
        val normalized = messages.lowercase(Locale.US)
        return STORNO_REJECTED_PHRASES.any { phrase -> normalized.contains(phrase) }
    }

    /**
     * Adds the cancelled-receipt note only when a receipt was opened, and wraps a non-Daisy error
     * with a fallback message when it has none.
     */
    private fun wrapStornoStepError(error: Exception, receiptOpened: Boolean): Exception = when {
        error is DaisyFiscalException && receiptOpened ->
            DaisyFiscalException("${error.message} Отвореният бон е анулиран.", error)
        error is DaisyFiscalException -> error
        receiptOpened -> DaisyFiscalException(
            "${error.message ?: "Грешка при сторно."} Отвореният бон е анулиран.",
            error,
        )
        else -> DaisyFiscalException(error.message ?: "Грешка при сторно.", error)
    }

    override suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult> = io {
        // Credit notes always fail on this device with UnsupportedOperationException, and no
        // command is sent.
        Result.failure(UnsupportedOperationException("Кредитно известие (Daisy): предстои."))
    }

    /**
     * Runs a single command under io. After a transport failure it clears the session, so the next
     * call reconnects through ensureConnected. Other errors leave the session in place.
     */
    private suspend fun runCmd(block: () -> Unit): Result<Unit> = io {
        runCatching {
            ensureConnected()
            block()
        }.onFailure { error ->
            if (isTransportFailure(error)) {
                disconnectInternal()
            }
        }
    }

    /**
     * Walks the whole cause chain. Any IOException counts, as does a message containing one of the
     * substrings, matched case-insensitively. Since a bare "Bluetooth" matches, any message that
     * mentions Bluetooth counts as a transport failure.
     */
    private fun isTransportFailure(error: Throwable?): Boolean {
        var cur: Throwable? = error
        while (cur != null) {
            if (cur is IOException) {
                return true
            }
            val msg = cur.message.orEmpty()
            if (msg.contains("Broken pipe", ignoreCase = true) ||
                msg.contains("Connection reset", ignoreCase = true) ||
                msg.contains("Bluetooth stream closed", ignoreCase = true) ||
                msg.contains("прекъсна", ignoreCase = true) ||
                msg.contains("Bluetooth", ignoreCase = true) ||
                msg.contains("read timeout", ignoreCase = true) ||
                msg.contains("stream closed", ignoreCase = true) ||
                msg.contains("read failed", ignoreCase = true)
            ) {
                return true
            }
            cur = cur.cause
        }
        return false
    }

    /**
     * Rebuilds the session from the stored config when none is live. Unlike connect, it does not
     * compare configs or tear down an older session.
     */
    private fun ensureConnected() {
        if (connected && client != null) {
            return
        }
        val cfg = config ?: error("Няма конфигурирано фискално устройство.")
        val t = FiscalTransportFactory.create(cfg)
        val c = DaisyClient(t)
        // If openSession fails, the new transport is closed and the error is rethrown, leaving
        // connected false.
        deviceInfo = runCatching { c.openSession() }.onFailure { runCatching { t.close() } }.getOrThrow()
        transport = t
        client = c
        connected = true
    }

    private fun client(): DaisyClient? = client

    /**
     * Every public device call passes through here, so commands from different coroutines never
     * interleave on the single transport.
     */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) {
            mutex.withLock { block() }
        }

    private fun openSaleReceipt(
        c: DaisyClient,
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    ) {
        c.startFiscalReceipt(
            operatorId = operatorNumber,
            operatorPass = operatorPassword,
            tillNumber = tillNumber,
            uniqueSaleNumber = uniqueSaleNumber,
        )
    }

    /**
     * Makes the device's next invoice number equal the number the system issued. A null or blank
     * number skips the check.
     */
    private fun prepareFiscalInvoiceNumber(c: DaisyClient, invoiceNumber: String?) {
        val raw = invoiceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val wanted = FiscalInvoiceNumberParser.parse(raw)
        val wantedLabel = FiscalInvoiceNumberParser.display(raw)
        val interval = c.readInvoiceInterval()
        // Example: the device's next number is 105 and the system wants 105, so nothing changes.
        // If the device expects 110 and the system wants 107, the branch below throws, since a
        // lower number cannot be set.
        if (interval.current == wanted) {
            return
        }
        if (interval.current > wanted) {
            throw DaisyFiscalException(
                "ФУ очаква фактура № ${interval.current}, системата издаде № $wantedLabel. " +
                    "Синхронизирайте номерацията на фактурите във фискалното устройство.",
            )
        }
        val bootstrap = if (interval.start == 0L && interval.end == 0L) {
            FiscalInvoiceInterval(start = 0L, end = 0L, current = interval.current)
        } else {
            interval
        }
        // When the device is behind, FiscalInvoiceIntervalSync works out the new range and writes
        // it through setInvoiceInterval.
        FiscalInvoiceIntervalSync.prepareInterval(bootstrap, raw) { start, end ->
            c.setInvoiceInterval(start, end)
        }
        // Waits 250 ms after writing, then reads the interval again. The invoice opens only if the
        // device's next number now matches.
        Thread.sleep(INVOICE_INTERVAL_SETTLE_MS)
        val verify = c.readInvoiceInterval()
        if (verify.current != wanted) {
            throw DaisyFiscalException(
                "ФУ не прие фактура № $wantedLabel (следващ № ${verify.current}). " +
                    "Задайте номерацията на фактурите във ФУ да съвпада с ERP.",
            )
        }
    }

    companion object {
        /**
         * 120 s per command, used for invoices, non-fiscal text and every storno step.
         */
        private const val PRINT_LINE_TIMEOUT_MS = 120000
        private const val FREE_TEXT_PACE_MS = 120L
        /**
         * 30 s per command, used only for the lines and payments of a plain fiscal receipt.
         */
        private const val DEFAULT_LINE_TIMEOUT_MS = 30000

        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy", Locale.US)
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)

        private const val INVOICE_INTERVAL_SETTLE_MS = 250L

        private val PERIOD_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyy", Locale.US)

        /**
         * Error text that marks a command or format the device refuses. Only these let the storno
         * code move to the next format or date; every other error stops it.
         */
        private val STORNO_REJECTED_PHRASES = listOf(
            "забранена команда",
            "непозната команда",
            "непозволена команда",
            "command is not permitted",
            "commandnotpermitted",
        )

        private fun formatPeriodDate(date: LocalDate): String =
            date.format(PERIOD_DATE)

        /**
         * Keeps the sign and drops trailing zeros without exponent notation: 12.50 gives "12.5",
         * and 100 gives "100", not "1E+2".
         */
        private fun formatAmount(amount: BigDecimal): String =
            amount.stripTrailingZeros().toPlainString()

        private fun formatDaisyAmount(amount: BigDecimal): String =
            amount.abs().stripTrailingZeros().toPlainString()

        /**
         * Always two decimals with the sign removed: -3.456 gives "3.46".
         */
        private fun formatStornoPrice(amount: BigDecimal): String =
            amount.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()

        /**
         * Always three decimals with the sign removed: 2 gives "2.000".
         */
        private fun formatStornoQuantity(quantity: BigDecimal): String =
            quantity.abs().setScale(3, RoundingMode.HALF_UP).toPlainString()

        /** Изваждането на пари се подава с отрицателен знак. */
        private fun formatCashOut(amount: BigDecimal): String {
            val text = formatAmount(amount)
            // A positive 20.00 becomes "-20". An amount that is already negative, such as -5,
            // stays "-5", so the result is never double-signed.
            return if (text.startsWith("-")) text else "-$text"
        }
    }
}
