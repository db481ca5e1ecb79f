/*
 * Checks the view model's reprint and recapitulation paths end to end. Sales are posted into the
 * Manager stub, the view model reads them back, and it prints to a local PrinterSink socket.
 * session stores an object and a user, plus one saved LAN printer at the sink that is set as the
 * default with document printing on, so every print call resolves to the sink. Printed bytes are
 * decoded as windows-1251 and searched for expected lines. The reprint callbacks must report an
 * empty message, and the recapitulation callback must receive null.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.JsonParser
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.onWorker
import com.lanlavo.fastpos.testing.postSale
import com.lanlavo.fastpos.util.AppUserPreferences
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.manager.error
import stubs.printer.PrinterSink

/** The view model's reprint and recapitulation prints, from the Manager stand-in to a LAN thermal printer. */
@RunWith(RobolectricTestRunner::class)
class ReportPrintsTest {
    @get:Rule
    val manager = ManagerStubRule()

    /**
     * A new sink is started for each test instance and closed in stop, so its port never outlives
     * the test.
     */
    private val sink = PrinterSink().start()
    private val vm = OrdersViewModel()
    private val app: Context get() = manager.context

    @Before
    fun session() {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("object_id", 1).putInt("user_id", 1).commit()
        AppUserPreferences.prefs(app).edit()
            .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${sink.address}","paper_width_mm":57}]""")
            .putString("default_printer_id", "p1")
            .putBoolean("print_order_enabled", true)
            .commit()
    }

    @After
    fun stop() = sink.close()

    /**
     * Waits through onWorker for exactly one job and decodes it in the Cyrillic windows-1251 code
     * page. A second job would make single fail.
     */
    private fun printed() = String(onWorker { sink.awaitJobs(1) }.single(), Charset.forName("windows-1251"))

    /** The value at the end of the printed line of [label]. */
    private fun valueOf(text: String, label: String) = text.lines().single { label in it }.substringAfter(label).trim()

    @Test
    fun aSalesReceiptReprintReachesThePrinterWithItsLines() {
        // The first argument is the partner and the pairs are item id to quantity. Item 1 twice at
        // 0.80 gives the 1.60 line checked below, and with item 2 the total is 8.10.
        val number = manager.stub.postSale(2, LocalDateTime.now(), 1 to 2.0, 2 to 1.0)
        var message: String? = null

        // The call runs inside onWorker like the other view model calls here, and message is read
        // only after it returns.
        onWorker { vm.runReprintOrderReceipt(app, emptyList(), number, LocalDateTime.now(), null) { message = it } }

        assertEquals("", message)
        val text = printed()
        for (part in listOf("Документ No: $number", "Клиент: Бакалия Слънце ООД", "1. Минерална вода 0.5 л", "2.000   бр. x   0.80 =   1.60", "2. Кафе на зърна 250 г", "Сума : 8.10")) {
            assertTrue("missing '$part' in:\n$text", text.contains(part))
        }
    }

    @Test
    fun aSaleInvoiceReprintsAsOriginalAndCopyUnderItsNumber() {
        // Partner 3 and one item. The invoice number text is passed in separately from the
        // document number and is expected on the print exactly as given.
        val number = manager.stub.postSale(3, LocalDateTime.now(), 2 to 2.0)
        var message: String? = null

        onWorker { vm.reprintSaleInvoice(app, emptyList(), "0000000042", number) { message = it } }

        assertEquals("", message)
        // printed takes a single job, so the original and the copy must reach the printer in one
        // send.
        val text = printed()
        for (part in listOf("No: 0000000042", "Оригинал", "Копие", "Ресторант Лоза ЕООД", "Кафе на зърна 250 г")) {
            assertTrue("missing '$part' in:\n$text", text.contains(part))
        }
    }

    @Test
    fun aStornoWithoutSourceSaleReprintsAsComplaintProtocolWithItsPayment() {
        // Posted with operation type 34, the same type the payment row below is filed under.
        val number = manager.stub.postSale(2, LocalDateTime.now(), 3 to 2.0, operationType = 34)
        // A payment row matched to the storno by operation type and document number, with mode 1
        // and 3.00. The reprint must turn it into the Платено and Плащане lines.
        manager.stub.store.table("payments") += JsonParser.parseString(
            """{"id": 9, "operation_type": 34, "document_number": $number, "partner_id": 2, "qtty": 3.00, "mode": 1, "sign": -1, "date": "${LocalDate.now()}", "object_id": 1}""",
        ).asJsonObject
        var message: String? = null

        onWorker { vm.runReprintStornoCreditDocument(app, emptyList(), false, number, null) { message = it } }

        assertEquals("", message)
        // The heading expected is the complaint protocol rather than a sales receipt, since the
        // storno has no source sale.
        val text = printed()
        for (part in listOf("ПРОТОКОЛ ЗА РЕКЛАМАЦИЯ", "Документ No: $number", "Хляб пълнозърнест 700 г")) {
            assertTrue("missing '$part' in:\n$text", text.contains(part))
        }
        // valueOf reads the text after the label on the one line that holds it. These checks
        // therefore fail if the label is printed twice or not at all.
        assertEquals("3.00", valueOf(text, "Платено:"))
        assertEquals("В брой", valueOf(text, "Плащане:"))
    }

    @Test
    fun theDaysRecapitulationReachesThePrinterWithTheDaysSalesTotal() {
        manager.stub.postSale(2, LocalDateTime.now(), 1 to 2.0)
        manager.stub.postSale(3, LocalDateTime.now(), 2 to 1.0)
        // Starts non-null so the assertNull below proves the callback was invoked with null rather
        // than skipped.
        var message: String? = "not called"

        // The report is loaded first and then passed to the print call, so printing works from
        // figures already read.
        val report = onWorker { vm.loadRecapitulationReport(app, OrdersUserRealTimeFilter.TODAY) }
        onWorker { vm.printRecapitulationReport(app, report, "Днес", "Иван Петров", "Магазин Център") { message = it } }

        assertNull(message)
        val text = printed()
        // Two sales today: 1.60 from the first and 6.50 from the second, which gives 8.10 in all.
        assertEquals("2", valueOf(text, "Продажби (бр.)"))
        assertEquals("8.10", valueOf(text, "Продажби (Сума)"))
        assertTrue(text, text.contains("Период: Днес"))
    }

    @Test
    fun withoutTheManagersRecapitulationItIsAddedUpFromTheDaysDocuments() {
        // A 404 on the Manager's recapitulation route makes loadRecapitulationReport add up the
        // day's documents itself.
        manager.stub.route("GET", "api/proxy/reports/recapitulation") { error(404, "not found") }
        manager.stub.postSale(2, LocalDateTime.now(), 1 to 2.0)
        manager.stub.postSale(3, LocalDateTime.now(), 2 to 1.0)
        // Dated two days back, so the TODAY filter must leave it out. Count and sum stay at 2 and
        // 8.10.
        manager.stub.postSale(3, LocalDateTime.now().minusDays(2), 2 to 1.0)

        val report = onWorker { vm.loadRecapitulationReport(app, OrdersUserRealTimeFilter.TODAY) }

        assertEquals(2, report.salesCount)
        assertEquals(8.10, report.salesSum, 1e-9)
    }
}
