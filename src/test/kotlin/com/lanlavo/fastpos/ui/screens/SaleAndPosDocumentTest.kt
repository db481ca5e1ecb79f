/*
 * Drives the sale and POS document screens on Robolectric with a real OrdersViewModel and the
 * Manager stub. It then checks what reached the stub's operations table, the offline outbox, a
 * local printer sink and the view model's state. open writes the session into app_settings, hosts
 * both screens in a NavHost and enters the requested route. Every wait goes through await, which
 * idles the main looper so the view model's coroutines can resume. The view model is held in
 * Compose state, so a test can swap in a new one and the screens pick it up.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.PosPartnerPreferences
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.ManagerStub
import stubs.manager.dbl
import stubs.manager.documentTotal
import stubs.manager.int
import stubs.printer.PrinterSink

/** Sale and POS documents through their screens, the real view model and the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class SaleAndPosDocumentTest {

    /**
     * Order 0 makes the stub the outer rule, so it is running before the activity launches.
     */
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A new sink for each test, since JUnit creates a new instance of the class per test; stopSink
     * closes it.
     */
    private val sink = PrinterSink().start()
    private val ctx: Context get() = manager.context
    /**
     * The composables read model.value, so replacing the value recomposes the screens with the new
     * view model.
     */
    private val model = mutableStateOf(OrdersViewModel())
    /**
     * Assigned during composition in open and used by enter to navigate.
     */
    private lateinit var nav: NavHostController

    @After
    fun stopSink() = sink.close()

    /** Behind the licence gate, as the licence check leaves app_settings, then the screen from its route. */
    private fun open(route: String) {
        // commit writes synchronously, so these values are in place before the screens first read
        // them.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putFloat("max_discount_percent", 20f).putBoolean("vat_included", true)
            .commit()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                // The orders and settlements destinations are plain text, so arriving at them can
                // be awaited: saving moves on to settlements, and going back returns to orders.
                composable("orders") { Text("Операции") }
                composable("new_operations/pos") { PosOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/sale") { SaleOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
                composable("settlements") { Text("Разплащане") }
            }
        }
        enter(route)
    }

    private fun enter(route: String) {
        // Navigation is driven on the main thread.
        rule.runOnUiThread { nav.navigate(route) }
        // Entry counts as done only when loading has stopped and both items and storeItems hold
        // data.
        await { model.value.newOrderState.value.let { !it.isLoading && it.items.isNotEmpty() && it.storeItems.isNotEmpty() } }
    }

    /**
     * Waits with the main looper run each time: the view model's coroutines resume there from the
     * HTTP client's threads, and the compose rule's idling alone doesn't run those tasks here.
     */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches by substring, so a longer message that contains the text also counts.
     */
    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The current document's lines as the view model holds them, read fresh on every call.
     */
    private fun rows() = model.value.newOrderState.value.selectedRows

    /** Water by its barcode, 3 pieces at 10 % off (the picker's form opens on a scan), coffee from the picker. */
    private fun enterSaleLines() {
        // The barcode goes in as typed text, and the IME action on the next line submits it.
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performTextInput("3800001000014")
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performImeAction()
        // The form's add button appearing means the barcode matched an item and its form is open.
        waitForText("Добави")
        // Quantity 3 and a 10 percent discount feed the total checked in the sale test.
        rule.onNode(hasSetTextAction() and hasText("Кол.")).performTextReplacement("3")
        rule.onNode(hasSetTextAction() and hasText("- %")).performTextReplacement("10")
        rule.onNodeWithText("Добави").performClick()
        await { rows().size == 1 }
        rule.onNodeWithText("Добави стока").performClick()
        pickCoffee()
        rule.onNodeWithText("Затвори").performClick()
        await { rows().size == 2 }
    }

    private fun pickCoffee() {
        rule.onNode(hasSetTextAction() and hasText("Търсене на стока")).performTextInput("Кафе")
        waitForText("Кафе на зърна 250 г")
        rule.onNodeWithText("Кафе на зърна 250 г").performClick()
        rule.onNodeWithText("Добави").performClick()
        // Coffee is item 2, and its row in the document marks the pick as done.
        await { rows().any { it.item.id == 2 } }
    }

    private fun choosePartner(name: String) {
        // The client chip shows a dash while no partner is set; tapping it opens the client
        // search.
        rule.onNodeWithText("Клиент: —").performClick()
        waitForText(name)
        rule.onNodeWithText(name).performClick()
        await { model.value.newOrderState.value.selectedPartner?.company == name }
    }

    // A Compose dialog with a text field (the client search) never gets idle under Robolectric at
    // the landscape sizes (robolectric/robolectric#8460): these run at a size where it does.
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    fun aSaleOfAScannedAndAPickedItemIsSavedAtTheManagerAndPrintsItsReceipt() {
        // One LAN printer aimed at the sink, chosen as the default, with order printing on, so
        // saving the sale sends one print job there.
        AppUserPreferences.prefs(ctx).edit()
            .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${sink.address}","paper_width_mm":57}]""")
            .putString("default_printer_id", "p1")
            .putBoolean("print_order_enabled", true)
            .commit()
        open("new_operations/sale")
        choosePartner("Бакалия Слънце ООД")
        enterSaleLines()

        rule.onNodeWithText("Запис").performClick()
        waitForText("Разплащане")

        // The stand-in's last sale is 43: this one is 44, its lines at the object's price group 2.
        val lines = manager.stub.store.table("operations").filter { it.int("operation_type") == 2 && it.int("document_number") == 44 }
        // Water is good 1 and coffee is good 2, in the order they were entered.
        assertEquals(listOf(1, 2), lines.map { it.int("good_id") })
        assertEquals(3.0, lines[0].dbl("qtty"), 1e-9)
        assertEquals(10.0, lines[0].dbl("discount"), 1e-9)
        // Partner 2 is the client chosen through choosePartner above.
        assertEquals(2, lines[0].int("partner_id"))
        // 3 x 0.70 - 10 % = 1.89, plus 5.90.
        assertEquals(7.79, documentTotal(lines), 1e-9)
        // The print goes on after the save (the client's balance, then the send): the rule waits with it.
        await { sink.jobs.isNotEmpty() }
        // The sink receives raw bytes, which are decoded as windows-1251 before searching; single
        // fails if more or fewer than one job arrived.
        val receipt = String(sink.jobs.single(), Charset.forName("windows-1251"))
        for (part in listOf("Минерална вода 0.5 л", "Кафе на зърна 250 г", "Документ No: 44", "7.79")) {
            assertTrue("missing '$part' in:\n$receipt", receipt.contains(part))
        }
    }

    @Test
    fun withTheManagerUnreachableTheSaleGoesToTheOfflineOutboxUnderTheNextLocalNumber() {
        // A full sync first fills the offline store, so the POS screen still has its data once the
        // stub is gone.
        runBlocking { OfflineRepository.get(ctx).runFullSync(objectId = 1, userId = 1) }
        // With a default partner stored, the POS screen opens with partner 1 already selected.
        PosPartnerPreferences.setDefaultPartner(ctx, 1, "Клиент на дребно")
        open("new_operations/pos")
        await { model.value.newOrderState.value.selectedPartner?.id == 1 }
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performTextInput("3800001000014")
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performImeAction()
        await { rows().size == 1 }
        // Catalogue opens the item picker, where pickCoffee adds item 2.
        rule.onNodeWithText("Каталог").performClick()
        pickCoffee()
        rule.onNodeWithText("Затвори").performClick()

        // The port is kept so that a new stub can listen at the same address later.
        val port = manager.stub.port
        // With the stub closed nothing answers, so the save has to go to the outbox.
        manager.stub.close()
        rule.onNodeWithText("Запис").performClick()
        waitForText("Разплащане")

        val repo = OfflineRepository.get(ctx)
        // Exactly one pending outbox document: the sale saved offline.
        assertEquals(1, runBlocking { repo.pendingCount() })
        // The offline sale takes number 44, one after the stub's last sale, and it is kept for the
        // pending settlement.
        assertEquals(44, ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("pending_settlement_document_number", 0))
        // The Manager back: the outbox sends the sale under its local number.
        ManagerStub(port).start().use { back ->
            runBlocking { repo.runUploadOnly(userId = 1) }
            val lines = back.store.table("operations").filter { it.int("operation_type") == 2 && it.int("document_number") == 44 }
            assertEquals(listOf(1, 2), lines.map { it.int("good_id") })
            // The default partner 1 travels with the uploaded lines.
            assertEquals(1, lines[0].int("partner_id"))
        }
    }

    @Test
    fun aParkedPosSaleComesBackWithItsRows() {
        PosPartnerPreferences.setDefaultPartner(ctx, 1, "Клиент на дребно")
        open("new_operations/pos")
        await { model.value.newOrderState.value.selectedPartner?.id == 1 }
        // The 3 key presets the quantity for the next scan; the restored row's quantity of 3 comes
        // from here.
        rule.onNodeWithText("3").performClick()
        // This barcode adds item 2, as the restored row shows.
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performTextInput("3800001000021")
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performImeAction()
        await { rows().size == 1 }

        // Parking empties the document and lists the sale in the queue by position and partner.
        rule.onNodeWithText("Паркирай").performClick()
        await { rows().isEmpty() }
        waitForText("1. Клиент на дребно (1)")
        // A second sale with item 3 is open when the parked one is recalled.
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performTextInput("3800001000038")
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performImeAction()
        await { rows().size == 1 && rows()[0].item.id == 3 }

        // Recalling the parked sale swaps it with the open one, so the queue still holds one
        // entry.
        rule.onNodeWithText("1. Клиент на дребно (1)").performClick()
        await { rows().singleOrNull()?.item?.id == 2 }
        assertEquals(3.0, rows().single().quantity, 1e-9)
        // The sale that was open is parked in its place.
        assertEquals(listOf(1), model.value.posSaleQueue.value.map { it.lineCount })
        rule.onNodeWithText("Кафе на зърна 250 г").assertExists()
    }

    @Test
    fun aBarcodeOfNoItemShowsTheNoMatchMessageAndAddsNothing() {
        open("new_operations/sale")
        // A barcode that matches no item in the stub's data.
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performTextInput("4006381333931")
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performImeAction()
        waitForText("Няма стока с баркод „4006381333931“.")
        // Nothing reaches the rows, and the empty-list text stays.
        assertTrue(rows().isEmpty())
        rule.onNodeWithText("Няма добавени редове.").assertExists()
    }

    // A Compose dialog with a text field (the client search) never gets idle under Robolectric at
    // the landscape sizes (robolectric/robolectric#8460): these run at a size where it does.
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    fun aDraftLeftOpenComesBackOnReEntry() {
        open("new_operations/sale")
        // Partner 3 is chosen here and is read back after re-entry.
        choosePartner("Ресторант Лоза ЕООД")
        rule.onNodeWithText("Добави стока").performClick()
        pickCoffee()
        rule.onNodeWithText("Затвори").performClick()
        // Back leaves the document without saving, and the orders destination's text confirms the
        // exit.
        rule.onNodeWithContentDescription("Назад").performClick()
        waitForText("Операции")

        // A new start of the app: a new view model, the document entered again.
        rule.runOnUiThread { model.value = OrdersViewModel() }
        // enter waits for loading just as on first entry; the draft then comes back from outside
        // the replaced view model instance.
        enter("new_operations/sale")
        await { rows().size == 1 }
        assertEquals(2, rows().single().item.id)
        assertEquals(3, model.value.newOrderState.value.selectedPartner?.id)
        rule.onNodeWithText("Кафе на зърна 250 г").assertExists()
    }
}
