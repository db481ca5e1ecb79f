package com.lanlavo.fiscal

import java.math.BigDecimal

/**
 * Contrato comun para emisores fiscales de impresora.
 */
interface FiscalDeviceDriver {
    /**
     * Expected to match the brand of the config passed to connect.
     */
    val brand: FiscalBrand

    /** Columnas en papel reportadas por el equipo, si el driver puede leerlas. */
    fun devicePrintColumns(): Int? = null

    /** Serie fiscal informada por el equipo, si el driver puede leerla. */
    fun deviceSerialNumber(): String? = null

    /**
     * Failures come back inside Result rather than as thrown exceptions for the print and report
     * calls.
     */
    suspend fun connect(config: FiscalDeviceConfig): Result<Unit>
    suspend fun disconnect()
    suspend fun getStatus(): FiscalDeviceStatus

    suspend fun printFiscalReceipt(document: FiscalSaleDocument): Result<FiscalPrintResult>

    suspend fun printFiscalInvoice(document: FiscalInvoiceDocument): Result<FiscalPrintResult>

    suspend fun printStorno(document: FiscalStornoDocument): Result<FiscalPrintResult>

    suspend fun printCreditNote(document: FiscalCreditDocument): Result<FiscalPrintResult>

    suspend fun printXReport(): Result<Unit>
    suspend fun printZReport(): Result<Unit>

    /** Cancela cualquier comprobante fiscal que haya quedado abierto en la impresora. */
    suspend fun emergencyCancelOpenReceipt(): Result<Unit>

    suspend fun printTestReceipt(): Result<Unit>
    suspend fun printDiagnostic(): Result<Unit>
    suspend fun printDuplicate(): Result<Unit>
    suspend fun printNonFiscalDocument(document: FiscalNonFiscalDocument): Result<FiscalPrintResult>
    /**
     * One call prints a fiscal document together with an original and a copy of a non-fiscal
     * invoice, returning a single result.
     */
    suspend fun printSettlementBonAndNonFiscalInvoice(
        fiscalDocument: FiscalSaleDocument,
        originalInvoice: FiscalNonFiscalDocument,
        copyInvoice: FiscalNonFiscalDocument,
    ): Result<FiscalPrintResult>

    suspend fun printPeriodReport(request: FiscalPeriodReportRequest): Result<Unit>
    suspend fun syncDateTime(): Result<Unit>
    /**
     * Amount is a BigDecimal so cash movements keep exact decimal values.
     */
    suspend fun cashIn(amount: BigDecimal): Result<Unit>
    suspend fun cashOut(amount: BigDecimal): Result<Unit>
}
