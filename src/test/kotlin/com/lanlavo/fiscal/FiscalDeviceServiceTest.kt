/*
 * Drives FiscalDeviceService over a LAN link to a FiscalDeviceStub on loopback and checks what the
 * stub printed and counted. serviceOn starts a fresh stub and binds the normalised config to the
 * stub's port. The stub is kept in device so @After can close it. The shared flow runs a status
 * read, an X report and then a sale, clearing the printed lines between steps. Failure tests arm
 * the stub first (failNext, dropLinkAfterClose, loseNextReply), then make the call and check that
 * fiscalReceipts never counts a receipt twice.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.daisy.DaisyClient
import com.lanlavo.fiscal.transport.FiscalTransportFactory
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.fiscal.FiscalDeviceStub

/**
 * Status, X report and a sale receipt through the service, for each brand's driver, on the device
 * stand-in; on Daisy also a lost link or reply around a receipt, and a fiscal invoice.
 */
@RunWith(RobolectricTestRunner::class)
class FiscalDeviceServiceTest {

    /**
     * The field stays null when a test fails before serviceOn, and the safe call then skips the
     * close.
     */
    private var device: FiscalDeviceStub? = null

    @After
    fun stopDevice() {
        device?.close()
    }

    /**
     * The sale helper later takes the operator number and password from currentConfig(), that is,
     * from the config after normalizeConfig.
     */
    private fun serviceOn(brand: FiscalBrand, modelId: String): Pair<FiscalDeviceService, FiscalDeviceStub> {
        val stub = FiscalDeviceStub(brand).also { device = it }
        val service = FiscalDeviceService()
        service.bindConfig(
            FiscalBridgeDefaults.normalizeConfig(
                FiscalDeviceConfig(brand, modelId, FiscalCommunicationType.LAN, "127.0.0.1:${stub.port}"),
            ),
        )
        return service to stub
    }

    /**
     * 2 × 1.20 + 1 × 2.10 = 4.50, paid in cash. The stub takes the payment's last number and
     * prints it with two decimals as "ПЛАЩАНЕ 4.50".
     */
    private fun sale(config: FiscalDeviceConfig) = FiscalSaleDocument(
        lines = listOf(
            FiscalSaleLine("Хляб", BigDecimal("1.20"), BigDecimal("2"), "Б"),
            FiscalSaleLine("Мляко", BigDecimal("2.10"), BigDecimal("1"), "Б"),
        ),
        payments = listOf(FiscalPaymentLine(FiscalPaymentKind.CASH, BigDecimal("4.50"))),
        operatorNumber = config.operatorNumber,
        operatorPassword = config.operatorPassword,
        tillNumber = "1",
        uniqueSaleNumber = "FD000001-0001-0000001",
    )

    private fun statusXReportAndSale(brand: FiscalBrand, modelId: String) = runBlocking {
        val (service, stub) = serviceOn(brand, modelId)

        val status = service.getStatus()
        assertTrue(status.message, status.connected)
        assertEquals(stub.serialNumber, status.serialNumber)
        assertEquals(stub.fiscalMemoryNumber, status.fiscalMemoryNumber)

        assertEquals("X отчет: OK", service.printXReport().getOrThrow())
        // The stub records "X ОТЧЕТ" only when it recognises the driver's report option. Any other
        // option is refused with a syntax-error status.
        assertEquals(listOf("X ОТЧЕТ"), stub.printed.toList())

        // Clearing the list means the next comparison holds only the receipt's lines.
        stub.printed.clear()
        val receipt = service.printFiscalReceipt(sale(service.currentConfig()!!)).getOrThrow()
        assertEquals(listOf("Хляб", "Мляко", "ПЛАЩАНЕ 4.50"), stub.printed.toList())
        assertEquals(1, stub.fiscalReceipts)
        // The stub's counter starts at 0 and the close raises it to 1. Its reply carries that
        // number.
        assertEquals("1", receipt.fiscalReceiptNumber)
        assertEquals(stub.serialNumber, receipt.ecrId)
    }

    /**
     * Each brand's test runs the same flow. The model id picks the driver, and the stub maps that
     * brand's command codes.
     */
    @Test
    fun datecsGroupC() = statusXReportAndSale(FiscalBrand.DATECS, "datecs_fp_700x")

    @Test
    fun daisy() = statusXReportAndSale(FiscalBrand.DAISY, "daisy_compact_m")

    @Test
    fun eltrade() = statusXReportAndSale(FiscalBrand.ELTRADE, "eltrade_a3")

    @Test
    fun tremol() = statusXReportAndSale(FiscalBrand.TREMOL, "tremol_m20")

    @Test
    fun deviceErrorReachesTheUserAsItsMessage() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DATECS, "datecs_fp_700x")
        // Code 91 on opening the receipt: the device wants a daily Z report first.
        stub.failNext(command = 0x30, code = 91)
        // failNext answers 0x30 without running it, so no receipt opens and nothing is counted.
        val result = service.printFiscalReceipt(sale(service.currentConfig()!!))
        assertEquals(FiscalErrorMessages.zReportRequiredMessage(), result.exceptionOrNull()?.message)
        assertEquals(0, stub.fiscalReceipts)
    }

    @Test
    fun aRefusedNumberQueryAfterTheCloseLeavesTheReceiptPrintedOnceAndDone() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DATECS, "datecs_fp_700x")
        // The receipt has closed when the device refuses the query of the last issued number (0x4C).
        stub.failNext(command = 0x4C, code = -111008)
        // The close reply carries "0\t1", so the receipt number can be "1" even though the later
        // number query was refused.
        val receipt = service.printFiscalReceipt(sale(service.currentConfig()!!)).getOrThrow()
        assertEquals(1, stub.fiscalReceipts)
        assertEquals("1", receipt.fiscalReceiptNumber)
    }

    private fun storno(config: FiscalDeviceConfig) = FiscalStornoDocument(
        originalUnp = "FD000001-0001-0000001",
        originalReceiptNumber = "0000001",
        originalDateTime = "12-03-25 10:15:42",
        originalFmNumber = "02000001",
        stornoReason = "R",
        lines = listOf(FiscalSaleLine("Хляб", BigDecimal("1.20"), BigDecimal("2.000"), "Б")),
        payments = listOf(FiscalPaymentLine(FiscalPaymentKind.CASH, BigDecimal("2.40"))),
        operatorNumber = config.operatorNumber,
        operatorPassword = config.operatorPassword,
        tillNumber = "1",
    )

    @Test
    fun daisyASaleWhoseLinkDropsAfterItClosedIsPrintedOnceAndDone() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DAISY, "daisy_compact_m")
        // The stub answers the close and then resets the connection with SO_LINGER 0. A second
        // receipt would raise the count to 2.
        stub.dropLinkAfterClose()
        val receipt = service.printFiscalReceipt(sale(service.currentConfig()!!)).getOrThrow()
        assertEquals(1, stub.fiscalReceipts)
        assertEquals("1", receipt.fiscalReceiptNumber)
    }

    @Test
    fun daisyAStornoWhoseLinkDropsAfterItClosedIsPrintedOnceAndDone() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DAISY, "daisy_compact_m")
        stub.dropLinkAfterClose()
        val storno = service.printStorno(storno(service.currentConfig()!!)).getOrThrow()
        assertEquals(1, stub.fiscalReceipts)
        // The storno's UNP must be the original sale's UNP.
        assertEquals("FD000001-0001-0000001", storno.unp)
    }

    @Test
    fun daisySettlementReceiptIsNotPrintedAgainWhenTheLinkDropsBeforeItsInvoiceCopies() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DAISY, "daisy_compact_m")
        stub.dropLinkAfterClose()
        // The copies can't print on the dropped link; the call may fail, the receipt must not repeat.
        service.printSettlementBonAndNonFiscalInvoice(
            sale(service.currentConfig()!!),
            FiscalNonFiscalDocument(listOf("ФАКТУРА", "Оригинал")),
            FiscalNonFiscalDocument(listOf("ФАКТУРА", "Копие")),
        )
        assertEquals(1, stub.fiscalReceipts)
    }

    @Test
    fun daisyACommandWhoseReplyWasLostIsAnsweredAgainNotRunTwice() {
        val (service, stub) = serviceOn(FiscalBrand.DAISY, "daisy_compact_m")
        // The client is built on its own transport for the same address. The try/finally closes
        // its session even if printFreeText throws.
        val client = DaisyClient(FiscalTransportFactory.create(service.currentConfig()!!))
        client.openSession()
        try {
            // The device prints the text, its reply is lost: the client repeats the command.
            stub.loseNextReply(command = 54)
            // Command 54 prints and its reply is lost. After 500 ms the client resends with the
            // same SEQ and gets the stored reply, so the stub does not run the command again.
            client.printFreeText("Благодарим Ви!", responseTimeoutMs = 500)
        } finally {
            client.closeSession()
        }
        assertEquals(listOf("Благодарим Ви!"), stub.printed.toList())
    }

    @Test
    fun daisyFiscalInvoiceTakesItsNumberAndPrintsTheBuyer() = runBlocking {
        val (service, stub) = serviceOn(FiscalBrand.DAISY, "daisy_compact_m")
        val buyer = FiscalInvoiceBuyer("Бакалия Слънце ООД", "201234567", mol = "Иван Петров")
        // The stub prints 0000000042 only after an invoice-range write has set its next number to
        // 42. Without that write, the default next number of 1 would print as 0000000001.
        val sale = sale(service.currentConfig()!!).copy(invoiceBuyer = buyer, invoiceNumber = "0000000042")
        val result = service.printFiscalInvoice(FiscalInvoiceDocument(sale, buyer.bulstat, buyer.buyerName))
        assertEquals("Фискална фактура: OK", result.getOrThrow())
        assertEquals(1, stub.fiscalReceipts)
        val text = stub.printed.toString()
        assertTrue(text, "ФАКТУРА № 0000000042" in text)
        // The stub accepts the buyer only because the receipt was opened as an invoice. It prints
        // the company and BULSTAT fields it was given.
        assertTrue(text, "КУПУВАЧ Бакалия Слънце ООД ЕИК 201234567" in text)
    }
}
