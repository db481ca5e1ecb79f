/*
 * Simulates a fiscal device driver without hardware. connect stores the config and always succeeds
 * after a short delay, disconnect clears it, and getStatus reports connected exactly when a config
 * is held, taking the model name from it. Every report, print, cash and date-sync command waits
 * briefly and then returns a failed Result holding UnsupportedOperationException, whose message
 * names the operation and the brand. The config is the only state, and no command checks it, so
 * they fail whether or not connect was called first.
 */
package com.lanlavo.fiscal

import java.math.BigDecimal

import kotlinx.coroutines.delay

/**
 * Драйвър без хардуер: свързването и статусът се симулират, а всички печатни команди и отчети
 * връщат грешка UnsupportedOperationException след кратко изчакване.
 */
class StubFiscalDeviceDriver(
    override val brand: FiscalBrand,
) : FiscalDeviceDriver {

    /**
     * Written by connect and cleared by disconnect; null means disconnected, which is the only
     * thing getStatus checks.
     */
    private var config: FiscalDeviceConfig? = null

    /**
     * Never fails, and a second connect simply overwrites the previous config.
     */
    override suspend fun connect(config: FiscalDeviceConfig): Result<Unit> {
        this.config = config
        delay(350)
        return Result.success(Unit)
    }

    override suspend fun disconnect() {
        config = null
        delay(100)
    }

    override suspend fun getStatus(): FiscalDeviceStatus {
        delay(150)
        // Copying to a local lets the null check and the model read see the same value even if
        // disconnect runs during the delay.
        val c = config
        return FiscalDeviceStatus(
            connected = c != null,
            null,
            deviceModel = c?.model?.displayName,
            message = "Stub режим — реален драйвер предстои.",
        )
    }

    /**
     * Shared by the Unit-returning commands: it waits 400 ms to mimic device time, then always
     * fails.
     */
    private suspend fun stubOp(name: String): Result<Unit> {
        delay(400)
        return Result.failure(UnsupportedOperationException(stubMessage(name)))
    }

    /**
     * For name "Z отчет", the message is that name followed by the brand's display name.
     */
    private fun stubMessage(name: String) =
        "$name: драйверът за ${brand.displayName} е в подготовка (stub)."

    override suspend fun printXReport(): Result<Unit> = stubOp("X отчет")

    override suspend fun printZReport(): Result<Unit> = stubOp("Z отчет")

    /**
     * The request's from and to values are used only to build the error message text.
     */
    override suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit> =
        stubOp("Периодичен отчет ${request.from} – ${request.to}")

    override suspend fun syncDateTime(): Result<Unit> = stubOp("Сверяване на дата/час")

    override suspend fun printDuplicate(): Result<Unit> = stubOp("Дубликат")

    override suspend fun printTestReceipt(): Result<Unit> = stubOp("Тестов бон")

    override suspend fun printDiagnostic(): Result<Unit> = stubOp("Диагностика")

    override suspend fun emergencyCancelOpenReceipt(): Result<Unit> = stubOp("Аварийно затваряне")

    override suspend fun cashIn(amount: BigDecimal): Result<Unit> =
        stubOp("Служебен внос $amount")

    override suspend fun cashOut(amount: BigDecimal): Result<Unit> =
        stubOp("Служебен износ $amount")

    /**
     * Repeats stubOp's delay and failure inline because it must return Result<FiscalPrintResult>
     * rather than Result<Unit>. The document is never read.
     */
    override suspend fun printFiscalReceipt(
        document: FiscalSaleDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Фискален бон")),
        )
    }

    override suspend fun printNonFiscalDocument(
        document: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Нефискална фактура")),
        )
    }

    /**
     * One failure covers the whole combined print, and none of the three documents is read.
     */
    override suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Фискален бон + фактура")),
        )
    }

    override suspend fun printFiscalInvoice(
        document: FiscalInvoiceDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Фискална фактура")),
        )
    }

    override suspend fun printStorno(
        document: FiscalStornoDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Сторно")),
        )
    }

    override suspend fun printCreditNote(
        document: FiscalCreditDocument,
    ): Result<FiscalPrintResult> {
        delay(400)
        return Result.failure(
            UnsupportedOperationException(stubMessage("Кредитно известие")),
        )
    }
}
