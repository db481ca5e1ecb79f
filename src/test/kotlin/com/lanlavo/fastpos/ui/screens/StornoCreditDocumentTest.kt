/*
 * Drives the storno document through StornoCreditOperationScreen, the real OrdersViewModel and the
 * Manager stub, with SettlementScreen as the place the save hands over to. open writes
 * app_settings, composes both routes and navigates to the storno screen. It then picks the client
 * and the source sale, by month or through an item search run on the view model first, and waits
 * for the sale's card. Tests swipe sale lines into the storno and save, then check the stub's
 * type-34 operations, the transformation link, credit notes, the fiscal device's printed lines or
 * a label printer job. The last test composes StornoFiscalBonDialog alone to check that UNP
 * validation gates its confirm button.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.postSale
import com.google.gson.JsonParser
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import java.nio.charset.Charset
import java.time.LocalDateTime
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStub
import stubs.manager.dbl
import stubs.manager.int
import stubs.manager.str
import stubs.printer.PrinterSink

/** The storno document through StornoCreditOperationScreen, the real view model and the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
// The client search dialog has a text field: see SaleAndPosDocumentTest for the size.
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class StornoCreditDocumentTest {

    /**
     * Outer rule: the stub runs before the compose rule starts and after it ends.
     */
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    // The screens' coroutines come back to the main thread to navigate, as they do in the app: see
    // SettlementScreenTest for the standard test dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * A getter, so every use reads the rule's current context.
     */
    private val ctx: Context get() = manager.context
    private val model = OrdersViewModel()
    private lateinit var nav: NavHostController

    /**
     * Idles the main looper on each poll so the standard test dispatcher's work and the view
     * model's continuations run.
     */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Substring match: the sale's card is found by its number followed by two spaces, and error
     * texts by a part of them.
     */
    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun state() = model.newOrderState.value

    /**
     * Posts a sale of the given goods and quantities for partner 2, dated now so that "Текущ
     * месец" lists it, opens it and returns its document number.
     */
    private fun openWithSaleOf(vararg lines: Pair<Int, Double>): Int = manager.stub.postSale(2, LocalDateTime.now(), *lines).also { open(it) }

    /**
     * Behind the licence gate, as the licence check leaves app_settings; the client's sale of this
     * month picked, or the one found by the item [byItem] before the client is chosen.
     */
    private fun open(sale: Int, byItem: Int? = null) {
        // max_discount_percent is written along with the login values the other screen tests use.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putFloat("max_discount_percent", 20f).putBoolean("vat_included", true)
            .commit()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                composable("orders") { Text("Операции") }
                composable("new_operations/storno_credit") { StornoCreditOperationScreen(nav, model, 1, "Магазин Център", 1) }
                composable("settlements") { SettlementScreen(nav, model) }
            }
        }
        rule.runOnUiThread { nav.navigate("new_operations/storno_credit") }
        await { !state().isLoading && state().items.isNotEmpty() && state().selectedLocation != null }
        // The item search runs on the view model before the client is chosen; its callback
        // receives the found sales, mapped here to document numbers.
        if (byItem != null) {
            var found: List<Int>? = null
            model.armSaleItemSearchStorno(2, 1, byItem, null, null, 0, { found = it.map { p -> p.documentNumber } }, {})
            // found stays null until the success callback runs; the error callback is empty, so a
            // failing search shows up as this wait timing out.
            await { found != null }
            // Exactly the posted sale: a newer sale of the same client without the item must not
            // be among the results.
            assertEquals(listOf(sale), found)
        }
        rule.onNodeWithText("Клиент: —").performClick()
        waitForText("Бакалия Слънце ООД")
        rule.onNodeWithText("Бакалия Слънце ООД").performClick()
        // With client and object chosen, the pick of the source sale opens by itself.
        if (byItem == null) {
            waitForText("Текущ месец")
            rule.onNodeWithText("Текущ месец").performClick()
            waitForText("Продажба № $sale")
            rule.onNodeWithText("Продажба № $sale").performClick()
        } else {
            // The found sale alone, already chosen.
            waitForText("Продажба № $sale")
        }
        // Confirms the chosen sale and closes the picker; its lines then show in the request pane.
        rule.onNodeWithText("Към документа").performClick()
        // The sale's card in the request pane (the dialog's card has no date after the number).
        waitForText("Продажба № $sale  ")
    }

    /**
     * The item name shows on more than one node, and the last of them is the line that is swiped
     * in.
     */
    private fun swipeIn(itemName: String) {
        rule.onAllNodesWithText(itemName).onLast().performTouchInput { swipeLeft() }
        // Waits for the swipe's recomposition, so the callers' checks see the row it added.
        rule.waitForIdle()
    }

    @Test
    fun aStornoOfOneLineOfASalePickedByMonthIsSavedAtTheManagerWithItsSourceSale() {
        val sale = openWithSaleOf(1 to 3.0, 2 to 1.0)
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        // A swipe takes the whole remaining quantity of the line, here all 3 pieces.
        assertEquals(3.0, state().selectedRows.single().quantity, 1e-9)

        rule.onNodeWithText("Запис").performClick()
        // The save hands over to SettlementScreen; its pay button shows that the handover took
        // place.
        waitForText("Плати")

        val storno = manager.stub.store.table("operations").filter { it.int("operation_type") == 34 }
        assertEquals(listOf(1), storno.map { it.int("good_id") })
        assertEquals(3.0, storno.single().dbl("qtty"), 1e-9)
        // single(): the save writes exactly one link, from the source sale as root to the new
        // storno document.
        val link = manager.stub.store.table("transformations").single()
        assertEquals(sale, link.int("root_document_number"))
        assertEquals(storno.single().int("document_number"), link.int("to_document_number"))
    }

    @Test
    fun aStornosSourceSaleFoundByAnItemOpensAloneAndItsLineIsSwipedIn() {
        // Water (good 1) × 3 and good 2 × 1; this is the sale the item search must find.
        val sale = manager.stub.postSale(2, LocalDateTime.now(), 1 to 3.0, 2 to 1.0)
        // A newer sale without the water is not among the found ones.
        manager.stub.postSale(2, LocalDateTime.now(), 2 to 2.0)
        open(sale, byItem = 1)
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        // The swiped line links the storno to its source sale alone.
        assertEquals(listOf(sale), state().linkedStornoSourceDocumentNumbers.toList())
        assertEquals(3.0, state().selectedRows.single().quantity, 1e-9)
    }

    @Test
    fun aStornoLineBeyondTheReturnableQuantityIsRefused() {
        openWithSaleOf(1 to 3.0)
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        // All of the line is in the storno: a second swipe adds nothing.
        swipeIn("Минерална вода 0.5 л")
        // The whole quantity of the line is already in the storno, so the row count stays at 1.
        assertEquals(1, state().selectedRows.size)

        // The quantity is set through the view model, past the limit a swipe keeps, to reach the
        // check that runs on save.
        model.updateRow(0, state().selectedRows[0].copy(quantity = 4.0))
        rule.onNodeWithText("Запис").performClick()
        // The refusal names the sale's 3 pieces as the most that can be returned, and nothing of
        // type 34 is written.
        waitForText("за връщане са най-много 3 от продажбата")
        assertEquals(0, manager.stub.store.table("operations").count { it.int("operation_type") == 34 })
    }

    /** The storno of the water's 3 pieces (2.40) is saved and paid in cash from the settlement it hands over to. */
    private fun stornoTheWaterAndPayIt() {
        // Used after open(sale) on a sale with water; the payment goes through SettlementScreen,
        // as in the tests that call it.
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        rule.onNodeWithText("Запис").performClick()
        waitForText("Дължимо: " + "%.2f".format(2.4))
        rule.onNodeWithText("Плати").performClick()
    }

    @Test
    fun aStornoOfASaleWithAFiscalReceiptPrintsItsFiscalStornoAfterThePayment() {
        val device = FiscalDeviceStub(FiscalBrand.DATECS)
        FiscalDevicePreferences.save(ctx, FiscalDeviceConfig(FiscalBrand.DATECS, "datecs_dp_25x", FiscalCommunicationType.LAN, "127.0.0.1:${device.port}"))
        // With this switch on, the payment of the storno goes on to its fiscal storno.
        AppUserPreferences.prefs(ctx).edit().putBoolean("fiscal_print_on_save_storno_credit", true).commit()
        val sale = manager.stub.postSale(2, LocalDateTime.now(), 1 to 3.0, 2 to 1.0)
        // The sale's receipt as the settlement recorded it on the Manager.
        manager.stub.store.table("ecr_receipts") += JsonParser.parseString(
            """{"operation_type":2,"document_number":$sale,"user_id":1,"object_id":1,"ecr_id":"FD000001","unp_counter":7,
            "unp_description":"FD000001-0001-0000007","receipt_id":120,"receipt_date":"2026-12-01 10:00:00","total":8.9}""",
        ).asJsonObject
        open(sale)
        stornoTheWaterAndPayIt()

        // The storno fiscal-bon data comes prefilled from the source receipt and the device.
        await { rule.onAllNodes(hasText("FD000001-0001-0000007")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Потвърди сторно").performClick()
        device.use {
            // The printer runs on the screen's coroutines, so the printed lines are polled rather
            // than read once.
            await { "ПЛАЩАНЕ 2.40" in it.printed }
            // Only the stornoed water is printed, and nothing of good 2.
            assertTrue(it.printed.toString(), it.printed.any { l -> l.startsWith("Минерална вода 0.5 л") } && it.printed.none { l -> "Кафе" in l })
        }
    }

    @Test
    fun aCreditNoteIsIssuedForAStornoOfAnInvoicedSaleAndPrinted() {
        val sink = PrinterSink().start()
        AppUserPreferences.prefs(ctx).edit()
            .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${sink.address}","paper_width_mm":57}]""")
            .putString("default_printer_id", "p1")
            .commit()
        val sale = manager.stub.postSale(2, LocalDateTime.now(), 1 to 3.0)
        // An invoice numbered 0000000005 covering this sale; the storno of an invoiced sale gets a
        // credit note.
        manager.stub.store.table("invoices") += JsonParser.parseString(
            """{"invoice_number":"0000000005","date":"2026-12-01","sales":[{"operation_type":2,"document_number":$sale}]}""",
        ).asJsonObject
        open(sale)
        stornoTheWaterAndPayIt()

        sink.use {
            // The print runs on the screen's coroutines: they go on while the rule waits.
            await { it.jobs.isNotEmpty() }
            val printed = String(it.jobs.first(), Charset.forName("windows-1251"))
            val note = manager.stub.store.table("credit_notes").single()
            // The note takes the next number after the invoice, 0000000005 + 1 = 0000000006, and
            // refers back to the invoice.
            assertEquals("0000000006", note.str("credit_note_number"))
            assertEquals("0000000005", note.str("related_invoice_number"))
            assertTrue(printed, "0000000006" in printed && "0000000005" in printed)
        }
    }

    @Test
    fun theStornoFiscalBonDialogRefusesAMalformedUnp() {
        // The dialog is composed on its own, with no navigation or view model, and with no-op
        // callbacks.
        rule.setContent {
            StornoFiscalBonDialog(
                form = StornoFiscalBonFormData("02000001", "ФУ000001", "0001", "7", "120", receiptDateTime = "01.12.2026 10:00"),
                loading = false, error = null, onDismiss = {}, onRefreshFromDevice = {}, onConfirm = {},
            )
        }
        waitForText("Потвърди сторно")
        // A device number in Cyrillic makes no UNP: nothing to confirm.
        rule.onNodeWithText("Потвърди сторно").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("ФУ000001")).performTextReplacement("FD000001")
        // With a Latin device number the UNP is composed: FD000001, then 0001, then the counter 7
        // padded to seven digits, giving FD000001-0001-0000007.
        rule.onNodeWithText("FD000001-0001-0000007").assertExists()
        rule.onNodeWithText("Потвърди сторно").assertIsEnabled()
    }
}
