/*
 * Builds ESC/POS receipts with OrderReceiptFormatter and sends them through SettingsDiagnostics to
 * a PrinterSink on a local port, then checks the bytes the sink received. printer() saves a LAN
 * printer in the same preferences the app reads, and each test resolves that printer before
 * building a document. Both the printer's address and the job the tests read come from the sink.
 * Settlement text is checked without sending anything, and the failure test points the diagnostics
 * at a port where nothing listens.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.testing.onWorker
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import java.net.ServerSocket
import java.nio.charset.Charset
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.printer.PrinterSink

/** Thermal documents built by OrderReceiptFormatter and sent by SettingsDiagnostics to a LAN printer. */
@RunWith(RobolectricTestRunner::class)
class ThermalReceiptPrintTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own started sink, and
     * stop() closes it afterwards.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sink = PrinterSink().start()

    @After
    fun stop() = sink.close()

    /**
     * Only id, code and name vary. The measure "бр." shows up in the printed line text checked
     * below.
     */
    private fun item(id: Int, name: String) = ItemDTO(
        id = id, code = "A$id", barcode = null, name = name, measure = "бр.",
        priceOut1 = null, priceOut2 = null, priceOut3 = null, priceOut4 = null, priceOut5 = null,
        priceOut6 = null, priceOut7 = null, priceOut8 = null, priceOut9 = null, priceOut10 = null,
        priceIn = null, groupId = null,
    )

    /** The printer as the settings save it: the app resolves it from saved_printers_json. */
    private fun printer(): OrdersViewModel.Companion.ResolvedThermalPrinter {
        // commit() writes the values before isDocumentPrintActive and resolveThermalPrinter read
        // them back. The saved paper_width_mm of 57 comes back as rp.paperMm.
        val prefs = AppUserPreferences.prefs(app)
        prefs.edit()
            .putString(
                "saved_printers_json",
                """[{"id":"p1","type":"LAN","name":"Каса","address":"${sink.address}","paper_width_mm":57}]""",
            )
            .putString("default_printer_id", "p1")
            .putBoolean("print_order_enabled", true)
            .commit()
        assertTrue(OrdersViewModel.isDocumentPrintActive(prefs))
        // If the saved JSON does not resolve to a printer, the !! fails the test here.
        return OrdersViewModel.resolveThermalPrinter(prefs)!!
    }

    /**
     * The Cyrillic parts can only be found if the job's text bytes are windows-1251.
     */
    private fun text(bytes: ByteArray) = String(bytes, Charset.forName("windows-1251"))

    @Test
    fun saleReceiptReachesTheLanPrinterWithLinesTotalAndFeed() {
        val rp = printer()
        val rows = listOf(
            OrderRow(item(1, "Хляб"), quantity = 2.0, priceOut = 1.25),
            OrderRow(item(2, "Мляко"), quantity = 1.5, priceOut = 3.10),
        )
        // buildEscPos runs inside withEscPosSettings, using the resolved printer's protocol and
        // code page.
        val bytes = OrderReceiptFormatter.withEscPosSettings(rp.protocol, rp.codePage) {
            OrderReceiptFormatter.buildEscPos(
                registration = null, rows = rows, documentDiscountPercent = 0.0, maxDiscountPercent = 0.0,
                userName = "Иван", documentNumber = 17, partnerCompanyName = null, partnerBulstat = null,
                partnerCity = null, partnerAddress = null, paperWidthMm = rp.paperMm, vatIncluded = true,
            )
        }
        // A null result means the send succeeded. A failure comes back as text, as
        // sendToAClosedPortComesBackAsErrorText shows.
        assertNull(SettingsDiagnostics.sendThermalEscPos(app, rp.type, rp.address, bytes, rp.protocol))

        // single() requires that exactly one job reached the sink.
        val job = onWorker { sink.awaitJobs(1) }.single()
        val t = text(job)
        // 2 × 1.25 = 2.50 and 1.5 × 3.10 = 4.65, so the sum is 7.15.
        for (part in listOf("1. Хляб", "2.000   бр. x   1.25 =   2.50", "2. Мляко", "1.500   бр. x   3.10 =   4.65", "Сума : 7.15", "Документ No: 17", "Оператор: Иван")) {
            assertTrue("missing '$part' in:\n$t", t.contains(part))
        }
        // The job must start with ESC @ and end with ESC d 3, a feed of three lines.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x03), job.copyOfRange(job.size - 3, job.size))
    }

    @Test
    fun invoiceOriginalAndCopyCarryHeaderLabelsAndTheCappedDiscount() {
        val rp = printer()
        val reg = RegistrationDTO(company = "Фирма ООД", bulstat = "123456789", city = "София")
        val rows = listOf(OrderRow(item(1, "Кафе"), quantity = 2.0, priceOut = 10.0, vatRatePercent = 20.0))
        fun build(copy: String) = OrderReceiptFormatter.withEscPosSettings(rp.protocol, rp.codePage) {
            OrderReceiptFormatter.buildEscPos(
                registration = reg, rows = rows, documentDiscountPercent = 10.0, maxDiscountPercent = 5.0,
                userName = "Иван", documentNumber = 5, partnerCompanyName = "Клиент ЕООД", partnerBulstat = "987654321",
                partnerCity = "Варна", partnerAddress = null, paperWidthMm = rp.paperMm, vatIncluded = false,
                templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE, invoiceNumberText = "0000000042",
                invoiceCopyLabel = copy,
            )
        }
        // The original and the copy are sent in one call. The next assertion finds both labels in
        // a single job.
        assertNull(
            SettingsDiagnostics.sendThermalEscPosDual(
                app = app, connectionType = rp.type, address = rp.address,
                dataOriginal = build("Оригинал"), dataCopy = build("Копие"), protocol = rp.protocol,
            ),
        )

        val t = text(onWorker { sink.awaitJobs(1) }.single())
        // The document's 10 % is capped at the user's 5 %: 10.00 -> 9.50, line 19.00, VAT 20 % = 3.80.
        for (part in listOf("ЕИК: 123456789", "Град: София", "No: 0000000042", "Оригинал", "Копие", "ЕИК: 987654321", "Град: Варна", "9.50 = 19.00", "ДДС:", "3.80", "Общо : 22.80")) {
            assertTrue("missing '$part' in:\n$t", t.contains(part))
        }
        // 9.00 = 18.00 is what the uncapped 10 % would give: 10.00 → 9.00, and 2 × 9.00 = 18.00.
        assertFalse(t.contains("9.00 = 18.00"))
    }

    @Test
    fun aSettlementOfIncomeAndExpenseDocumentsTotalsTheNetSum() {
        val docs = listOf(
            OrderReceiptFormatter.SettlementReceiptDocLine("Продажба", 2, 1, null, 30.0, isIncome = true),
            OrderReceiptFormatter.SettlementReceiptDocLine("Доставка", 1, 2, null, 10.0, isIncome = false),
        )
        val lines = OrderReceiptFormatter.buildSettlementReceiptPlainTextLines(
            null, null, "Фирма", null, docs, "Иван", 57, false, null, null, OrderReceiptFormatter.SettlementReceiptTotals(),
        )
        // One income document of 30.00 and one expense document of 10.00 give a net 20.00 at the
        // end of the "Приход:" line.
        assertTrue(lines.toString(), lines.any { it.startsWith("Приход:") && it.endsWith(" 20.00") })
    }

    @Test
    fun sendToAClosedPortComesBackAsErrorText() {
        // Binding port 0 and closing the socket leaves a port number with no listener, so every
        // connection attempt below fails.
        val closed = ServerSocket(0).use { "127.0.0.1:${it.localPort}" }
        // Each diagnostic reports the failure its own way. sendThermalEscPos returns non-null
        // text, sendRawPrinterData returns a message with an error prefix, testLanPrinter does not
        // report a connection, and verifyDatecsProtocolMode has ok false.
        val err = SettingsDiagnostics.sendThermalEscPos(app, "LAN", closed, byteArrayOf(0x1B, 0x40), "RAW")
        assertTrue(err!!.startsWith("Няма връзка с принтера"))
        assertTrue(SettingsDiagnostics.sendRawPrinterData(app, "LAN", closed, byteArrayOf(1), 2000).startsWith("Грешка при печат"))
        assertFalse(SettingsDiagnostics.testLanPrinter(closed, "Каса").startsWith("Свързано"))
        assertFalse(SettingsDiagnostics.verifyDatecsProtocolMode(app, "LAN", closed).ok)
    }

    @Test
    fun datecsCheckReadsThePrintersStatusReply() {
        // The check passes only if the sink's reply satisfies it, and r.message explains a
        // failure.
        val r = SettingsDiagnostics.verifyDatecsProtocolMode(app, "LAN", sink.address)
        assertTrue(r.message, r.ok)
        // The request the check sent is the three bytes DLE EOT 1, arriving as one job.
        assertArrayEquals(byteArrayOf(0x10, 0x04, 0x01), onWorker { sink.awaitJobs(1) }.single())
    }
}
