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

    private fun printed() = String(sink.awaitJobs(1).single(), Charset.forName("windows-1251"))

    /** The value at the end of the printed line of [label]. */
    private fun valueOf(text: String, label: String) = text.lines().single { label in it }.substringAfter(label).trim()

    @Test
    fun aSaleInvoiceReprintsAsOriginalAndCopyUnderItsNumber() {
        val number = manager.stub.postSale(3, LocalDateTime.now(), 2 to 2.0)
        var message: String? = null

        onWorker { vm.reprintSaleInvoice(app, emptyList(), "0000000042", number) { message = it } }

        assertEquals("", message)
        val text = printed()
        for (part in listOf("No: 0000000042", "Оригинал", "Копие", "Ресторант Лоза ЕООД", "Кафе на зърна 250 г")) {
            assertTrue("missing '$part' in:\n$text", text.contains(part))
        }
    }

    @Test
    fun theDaysRecapitulationReachesThePrinterWithTheDaysSalesTotal() {
        manager.stub.postSale(2, LocalDateTime.now(), 1 to 2.0)
        manager.stub.postSale(3, LocalDateTime.now(), 2 to 1.0)
        var message: String? = "not called"

        val report = onWorker { vm.loadRecapitulationReport(app, OrdersUserRealTimeFilter.TODAY) }
        onWorker { vm.printRecapitulationReport(app, report, "Днес", "Иван Петров", "Магазин Център") { message = it } }

        assertNull(message)
        val text = printed()
        assertEquals("2", valueOf(text, "Продажби (бр.)"))
        assertEquals("8.10", valueOf(text, "Продажби (Сума)"))
        assertTrue(text, text.contains("Период: Днес"))
    }

    @Test
    fun withoutTheManagersRecapitulationItIsAddedUpFromTheDaysDocuments() {
        manager.stub.route("GET", "api/proxy/reports/recapitulation") { error(404, "not found") }
        manager.stub.postSale(2, LocalDateTime.now(), 1 to 2.0)
        manager.stub.postSale(3, LocalDateTime.now(), 2 to 1.0)
        manager.stub.postSale(3, LocalDateTime.now().minusDays(2), 2 to 1.0)

        val report = onWorker { vm.loadRecapitulationReport(app, OrdersUserRealTimeFilter.TODAY) }

        assertEquals(2, report.salesCount)
        assertEquals(8.10, report.salesSum, 1e-9)
    }
}
