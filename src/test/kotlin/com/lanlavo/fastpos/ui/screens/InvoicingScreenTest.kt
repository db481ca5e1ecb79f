package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.postSale
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.PrintOnSaveChannels
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import java.nio.charset.Charset
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStub
import stubs.manager.int
import stubs.manager.str
import stubs.printer.PrinterSink

/**
 * Фактуриране (InvoicingScreen) with the real view model, against the Manager stand-in and a LAN
 * thermal printer. The partner search dialog's focused field never gets idle under Robolectric in
 * windows wider than 320dp (robolectric/robolectric#8460): these tests run in a narrow window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class InvoicingScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val manager = ManagerStubRule()

    /**
     * Started when the test instance is built, so its address is known when session writes it; it
     * is closed in stop.
     */
    private val sink = PrinterSink().start()

    @Before
    fun session() {
        manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .commit()
        // The saved printer's address is the sink's own, and it is the default printer with order
        // printing on, so documents reach the sink.
        AppUserPreferences.prefs(manager.context).edit()
            .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${sink.address}","paper_width_mm":80}]""")
            .putString("default_printer_id", "p1")
            .putBoolean("print_order_enabled", true)
            .commit()
    }

    @After
    fun stop() = sink.close()

    private fun open() = rule.setContent {
        // bindContext runs before composition so the model can reach app preferences and the
        // network.
        InvoicingScreen(rememberNavController(), OrdersViewModel().also { it.bindContext(manager.context) })
    }

    /** Waits with the main looper run each time: the view model's coroutines resume there. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun awaitText(text: String) = await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens a picker, waits until the option is listed, then chooses it.
     */
    private fun pick(button: String, partner: String) {
        rule.onNodeWithText(button).performClick()
        awaitText(partner)
        rule.onNodeWithText(partner).performClick()
    }

    @Test
    fun twoSalesOfAPartnerAreInvoicedAtOnceAndPrintedAsOriginalAndCopy() {
        val second = manager.stub.postSale(2, LocalDateTime.now(), 3 to 2.0)
        open()
        pick("Изберете клиент", "Бакалия Слънце ООД")
        awaitText("Продажба № $second")
        rule.onNodeWithText("Продажба № 41").assertExists()
        // The first two toggles are the two listed sales.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("Издай фактура").performClick()

        // The first invoice number is ten digits, zero-padded.
        awaitText("Издадена фактура № 0000000001")
        val invoices = manager.stub.store.table("invoices")
        assertEquals(1, invoices.size)
        // The invoice covers both sales, in the order 41, then the new one.
        assertEquals(listOf(41, second), invoices.single().getAsJsonArray("sales").map { it.asJsonObject.int("document_number") })
        // Once both sales are invoiced, none is left without an invoice.
        awaitText("Няма документи без фактура.")

        // The invoice's original and copy go out in one job, the trade document in another (the
        // sink may take either first).
        fun printed() = sink.jobs.toList().map { String(it, Charset.forName("windows-1251")) }
        // Text is decoded as windows-1251, the charset the receipts were encoded in for Cyrillic.
        await { printed().any { "Оригинал" in it } }
        // single also asserts that exactly one job holds the invoice.
        val invoice = printed().single { "Оригинал" in it }
        for (part in listOf("0000000001", "Оригинал", "Копие", "Бакалия Слънце ООД")) {
            assertTrue("missing '$part' in:\n$invoice", invoice.contains(part))
        }
    }

    @Test
    fun aDeliverysSupplierInvoiceIsRegisteredAndShownAsReceived() {
        open()
        rule.onNodeWithText("Доставки").performClick()
        pick("Изберете доставчик", "Зеленчуци Юг ЕООД")
        awaitText("Доставка № 17")
        // The single toggle is delivery 17.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Номер на фактурата").performTextInput("2026-0457")
        rule.onNodeWithText("Регистрирай").performClick()

        awaitText("Регистрирана фактура № 2026-0457")
        awaitText("Фактура № 2026-0457")
        // A registered delivery can no longer be selected.
        rule.onNode(isToggleable()).assertIsNotEnabled()
        val registered = manager.stub.store.table("delivery_invoices").single()
        assertEquals("2026-0457", registered.str("invoice_number"))
        assertEquals(17, registered.getAsJsonArray("deliveries").single().asJsonObject.int("document_number"))
    }

    @Test
    fun issuingWithNothingSelectedAndADeliveryInvoiceWithoutNumberAreRefused() {
        open()
        pick("Изберете клиент", "Бакалия Слънце ООД")
        awaitText("Продажба № 41")
        rule.onNodeWithText("Издай фактура").performClick()
        awaitText("Изберете продажби за фактуриране.")
        // The message's time runs out (the test clock), so the next one can show.
        rule.mainClock.advanceTimeBy(10_000)

        rule.onNodeWithText("Доставки").performClick()
        // The partner picked on the sales tab stays selected, so the picker button is labelled
        // with that partner's name.
        pick("Бакалия Слънце ООД", "Зеленчуци Юг ЕООД")
        awaitText("Доставка № 17")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Регистрирай").performClick()
        awaitText("Въведете номер на фактурата.")

        assertTrue(manager.stub.store.table("invoices").isEmpty())
        assertTrue(manager.stub.store.table("delivery_invoices").isEmpty())
    }

    @Test
    fun offlineTheInvoiceTakesTheOfflineCounterAndUploadsUnderThatNumber() {
        val repo = OfflineRepository.get(manager.context)
        // A full sync gives the offline store its data and numbering before the app goes offline.
        runBlocking { repo.runFullSync(objectId = 1, userId = 1) }
        OfflineConnectionMode.set(manager.context, OfflineConnectionMode.MODE_OFFLINE)
        val sale = runBlocking {
            repo.enqueueOperationDocument(
                OfflineOutboxKind.SALE, 2, 1,
                listOf(
                    CreateOperationDTO(
                        operationType = 2, date = "2026-01-20", objectId = 1, partnerId = 2, operatorId = 1, userId = 1,
                        note = null, goodId = 3, qtty = 2.0, priceIn = 1.30, priceOut = 2.20, clientOpId = "inv-offline",
                    ),
                ),
            )
        }
        open()
        pick("Изберете клиент", "Бакалия Слънце ООД")
        awaitText("Продажба № $sale")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Издай фактура").performClick()
        awaitText("Издадена фактура № 0000000001")
        assertTrue(manager.stub.store.table("invoices").isEmpty())

        OfflineConnectionMode.set(manager.context, OfflineConnectionMode.MODE_ONLINE)
        // Back online, the upload posts the queued sale and the invoice, which keeps the number
        // given while offline.
        runBlocking { repo.runUploadOnly(userId = 1) }
        val invoice = manager.stub.store.table("invoices").single()
        assertEquals("0000000001", invoice.str("invoice_number"))
        assertEquals(listOf(sale), invoice.getAsJsonArray("sales").map { it.asJsonObject.int("document_number") })
    }

    @Test
    fun anInvoiceForAClientWithACompanyNumberPrintsOnTheFiscalDevice() {
        // The stub is closed by the use block at the end of the test.
        val device = FiscalDeviceStub(FiscalBrand.DATECS)
        FiscalDevicePreferences.save(
            manager.context,
            FiscalDeviceConfig(FiscalBrand.DATECS, "datecs_fp_700x", FiscalCommunicationType.LAN, "127.0.0.1:${device.port}"),
        )
        // This turns on fiscal printing for the invoicing save.
        PrintOnSaveChannels.setFiscalPrintOnSave(manager.context, "print_on_save_invoicing", true)
        open()
        pick("Изберете клиент", "Бакалия Слънце ООД")
        awaitText("Продажба № 41")
        rule.onNode(isToggleable()).performClick()
        // The thermal printer is on for invoicing too: the user picks the fiscal device.
        pick("Издай фактура", "Фискално устройство")

        awaitText("Издадена фактура № 0000000001")
        // use closes the stub once the checks are done.
        device.use {
            // A value of one means exactly one fiscal receipt was printed for the invoice.
            await { it.fiscalReceipts == 1 }
            val text = it.printed.toString()
            // The buyer line carries the partner's name and company number.
            assertTrue(text, "КУПУВАЧ Бакалия Слънце ООД ЕИК 201234567" in text)
            assertTrue(text, "Минерална вода 0.5 л" in text && "Кафе на зърна 250 г" in text)
            assertTrue(text, "ПЛАЩАНЕ 52.20" in text)
        }
    }
}
