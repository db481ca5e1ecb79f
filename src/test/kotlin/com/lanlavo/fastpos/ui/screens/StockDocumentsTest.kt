/*
 * Exercises stock documents through their real screens. open stores app_settings, composes a
 * NavHost with one destination per document, navigates to the route and waits until the shared
 * OrdersViewModel has loaded. Tests add rows through the scan field, the item picker or the swipe
 * form, then press save or print. They check the Manager stub's operations and store tables, or
 * the bytes a local printer sink received. Every wait drains the main looper on each poll. A save
 * counts as done once the start destination's text Операции is shown again.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.postSale
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.OperationDraftPreferences
import com.lanlavo.fastpos.util.ScannerPreferences
import com.lanlavo.fastpos.util.TransferRequestPreferences
import java.nio.charset.Charset
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.dbl
import stubs.manager.int
import stubs.printer.PrinterSink

/** Delivery, transfer, transfer request, revision, write-off and labels through their screens, the real view model and the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
// A Compose dialog with a text field (the partner search, the item form) never gets idle under
// Robolectric at the landscape sizes (robolectric/robolectric#8460): these run at a size where it does.
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class StockDocumentsTest {

    /**
     * Order 0 sets up the Manager stub before the compose rule. ctx and every table read here come
     * from it.
     */
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context get() = manager.context
    /**
     * Every destination gets the same instance through model.value, so the state() reads see what
     * the screens changed.
     */
    private val model = mutableStateOf(OrdersViewModel())
    /**
     * Set inside setContent, so it is only usable once open has composed the graph.
     */
    private lateinit var nav: NavHostController

    /** Behind the licence gate, as the licence check leaves app_settings, then the screen from its route. */
    private fun open(route: String, loaded: () -> Boolean = { state().storeItems.isNotEmpty() }) {
        // commit writes synchronously, so the screen finds the user and object as soon as it is
        // opened.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putBoolean("vat_included", true)
            .commit()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                // The start destination only shows Операции. Tests wait for that text to know that
                // a save left the document screen.
                composable("orders") { Text("Операции") }
                composable("new_operations/delivery") { DeliveryOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/transfer") { TransferOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/revision") { RevisionOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/write_off") { OrderDocumentScreen(OrderDocumentKind.WriteOff, nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/labels") { OrderDocumentScreen(OrderDocumentKind.Labels, nav, model.value, 1, "Магазин Център", 1) }
                composable("new_operations/transfer_request") {
                    OrderDocumentScreen(OrderDocumentKind.TransferRequest, nav, model.value, 1, "Магазин Център", 1)
                }
            }
        }
        // Navigates on the UI thread once the graph exists. The wait then needs loading finished,
        // items present and the caller's own check. The default check waits for store items;
        // revision passes a locations check instead, because its store items come only after a
        // location is picked.
        rule.runOnUiThread { nav.navigate(route) }
        await { state().let { !it.isLoading && it.items.isNotEmpty() } && loaded() }
    }

    /** Waits with the main looper run each time: the view model resumes there from the HTTP client's threads. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * substring is true, so a longer message that contains the text also matches.
     */
    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun state() = model.value.newOrderState.value

    /**
     * Sums every store row for the object and good pair; the result is 0 when there are none.
     */
    private fun stock(objectId: Int, goodId: Int) = manager.stub.store.table("store")
        .filter { it.int("object_id") == objectId && it.int("good_id") == goodId }.sumOf { it.dbl("qtty") }

    /**
     * Types the code, then sends the IME action, which submits it as one scan.
     */
    private fun scan(code: String) {
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performTextInput(code)
        rule.onNode(hasSetTextAction() and hasText("Баркод / бързо добавяне")).performImeAction()
    }

    /** In the open item picker: the item found by its name, [qty] of it added. */
    private fun pick(name: String, qty: String? = null) {
        // The row count is taken first, so the wait ends on exactly one more row.
        val rows = state().selectedRows.size
        // Searches by the first word only, e.g. Кафе for Кафе на зърна 250 г, then clicks the full
        // name in the results.
        rule.onNode(hasSetTextAction() and hasText("Търсене на стока")).performTextReplacement(name.substringBefore(' '))
        waitForText(name)
        rule.onNodeWithText(name).performClick()
        // With qty null the form's own quantity is kept.
        qty?.let { rule.onNode(hasSetTextAction() and hasText("Кол.")).performTextReplacement(it) }
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.size == rows + 1 }
    }

    private fun operations(type: Int) = manager.stub.store.table("operations").filter { it.int("operation_type") == type }

    @Test
    fun aDeliveryFilledFromTheSuppliersRequestIsHeldByTheManagerWithTheReceivedQuantities() {
        // Posts a type 12 document on the stub, dated yesterday, with two lines: good 1 ×10 and
        // good 3 ×5. That is why the list below shows (2 реда). postSale returns its document
        // number.
        val request = manager.stub.postSale(4, LocalDateTime.now().minusDays(1), 1 to 10.0, 3 to 5.0, operationType = 12)
        // Records the type 1 document numbers that already exist, so only the new delivery's lines
        // are compared.
        val earlier = operations(1).map { it.int("document_number") }.toSet()
        open("new_operations/delivery")
        rule.onNodeWithText("Доставчик: —").performClick()
        waitForText("Зеленчуци Юг ЕООД")
        rule.onNodeWithText("Зеленчуци Юг ЕООД").performClick()
        await { state().selectedPartner?.id == 4 }

        rule.onNodeWithText("Заявки").performClick()
        waitForText("(2 реда)")
        // Picks the request by its number and adds it. The wait checks that the draft is now
        // linked to exactly that request.
        rule.onNodeWithText("№ $request", substring = true).performClick()
        rule.onNodeWithText("Добави").performClick()
        await { state().linkedDeliveryRequestDocumentNumbers == setOf(request) }

        // Water came short: 8 of the 10 requested; the bread as requested.
        rule.onNodeWithText("Минерална вода 0.5 л").performTouchInput { swipeLeft() }
        waitForText("Кол.")
        rule.onNode(hasSetTextAction() and hasText("Кол.")).performTextReplacement("8")
        rule.onNodeWithText("Добави").performClick()
        // After the first confirmation only the water row is selected, with 8.
        await { state().selectedRows.singleOrNull()?.quantity == 8.0 }
        rule.onNodeWithText("Хляб пълнозърнест 700 г").performTouchInput { swipeLeft() }
        waitForText("Кол.")
        // Bread is confirmed without editing, keeping its requested 5.
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.size == 2 }
        // 8 received against 10 requested classifies as Moderate.
        assertEquals(DeliveryQtyTick.Moderate, deliveryQtyTickForGood(1, mapOf(1 to 8.0), state().requestComparisonQtyByGoodId))

        rule.onNodeWithText("Запис").performClick()
        waitForText("Операции")
        val lines = operations(1).filter { it.int("document_number") !in earlier }
        // Both lines appear in request order: water with 8, not 10, and bread with 5.
        assertEquals(listOf(1 to 8.0, 3 to 5.0), lines.map { it.int("good_id") to it.dbl("qtty") })
        // At the last delivery price.
        assertTrue(lines.all { it.int("partner_id") == 4 })
        assertEquals(0.4, lines[0].dbl("price_in"), 1e-9)
    }

    @Test
    fun aDeliveryWithoutASupplierIsRefusedWithTheScreensMessage() {
        // Saving without a supplier is refused before anything reaches the Manager, so the type 1
        // row count stays the same.
        val before = operations(1).size
        open("new_operations/delivery")
        rule.onNodeWithText("Добави стока").performClick()
        pick("Кафе на зърна 250 г")
        rule.onNodeWithText("Затвори").performClick()

        rule.onNodeWithText("Запис").performClick()
        waitForText("Изберете доставчик.")
        assertEquals(before, operations(1).size)
    }

    @Test
    fun aTransferToAnotherObjectMovesItsGoodsThereAtTheManager() {
        // Stock of good 2 at objects 1 and 2 before the transfer, to check the move on both sides.
        val (sourceBefore, destBefore) = stock(1, 2) to stock(2, 2)
        open("new_operations/transfer")
        rule.onNodeWithText("Обект (целеви): —").performClick()
        rule.onNodeWithText("Склад Запад").performClick()
        await { state().transferDestinationLocation?.id == 2 }
        rule.onNodeWithText("Добави стока").performClick()
        pick("Кафе на зърна 250 г", qty = "4")
        rule.onNodeWithText("Затвори").performClick()

        rule.onNodeWithText("Запис").performClick()
        waitForText("Операции")
        // One type 8 line of 4 for good 2 goes to object 2. The source drops by 4 and the
        // destination rises by 4.
        val lines = operations(8)
        assertEquals(listOf(2 to 4.0), lines.map { it.int("good_id") to it.dbl("qtty") })
        assertEquals(2, lines[0].int("dest_object_id"))
        assertEquals(sourceBefore - 4.0, stock(1, 2), 1e-9)
        assertEquals(destBefore + 4.0, stock(2, 2), 1e-9)
    }

    @Test
    fun aRevisionCountsScannedPiecesAndAWeightItemByItsTemplateBarcode() {
        // Tomatoes (kg) carry a weight mask: 2800123, the weight as ww.www, a check digit.
        manager.stub.store.table("items").first { it.int("id") == 5 }.addProperty("barcode2", "2800123ww.wwwc")
        // "Quantity 1 on scan" for the revision as the app stores it: past the one-time seeding
        // from the legacy switch, which would otherwise overwrite it on the first read.
        AppUserPreferences.prefs(ctx).edit()
            .putString(ScannerPreferences.PREF_MODE, "camera")
            .putBoolean(OperationDraftPreferences.KEY_AUTO_QTY_LEGACY_MIGRATED, true)
            .putBoolean(OperationDraftPreferences.autoQtyOneKey(OperationDraftPreferences.Op.Revision), true)
            .commit()
        // Waits only for locations: the revision loads store items after a location is chosen.
        open("new_operations/revision") { state().locations.isNotEmpty() }
        waitForText("Ревизия на склад")
        rule.onNodeWithText("Магазин Център").performClick()
        await { state().storeItems.isNotEmpty() }

        // With quantity one on scan, each code adds a row with quantity 1.
        scan("3800001000014")
        await { state().selectedRows.singleOrNull()?.quantity == 1.0 }
        scan("3800001000038")
        await { state().selectedRows.size == 2 }
        // By the mask, the digits 01250 after 2800123 read as 01.250. That is 1.25 of good 5, and
        // the final 5 is the check digit.
        scan("2800123012505")
        await { state().selectedRows.size == 3 }
        // The system quantities follow row order: goods 1, 3 and 5.
        assertEquals(listOf(120.0, 25.0, 42.5), state().selectedRows.map { it.revisionSystemQty })

        rule.onNodeWithText("Запис").performClick()
        waitForText("Операции")
        val lines = operations(4)
        // The counted quantities are saved as type 4 lines, and each line keeps the system
        // quantity shown on screen.
        assertEquals(listOf(1 to 1.0, 3 to 1.0, 5 to 1.25), lines.map { it.int("good_id") to it.dbl("qtty") })
        assertEquals(listOf(120.0, 25.0, 42.5), lines.map { it.dbl("system_qty") })
        // The object's stock is what was counted.
        assertEquals(1.25, stock(1, 5), 1e-9)
    }

    @Test
    fun aBuiltInScannersNextCodeIsLookedUpAloneOnceTheScreenHasEmptiedTheScanField() {
        AppUserPreferences.prefs(ctx).edit()
            .putBoolean(OperationDraftPreferences.KEY_AUTO_QTY_LEGACY_MIGRATED, true)
            .putBoolean(OperationDraftPreferences.autoQtyOneKey(OperationDraftPreferences.Op.Revision), true)
            .commit()
        // Stores a builtin scanner entry. The test then expects a native EditText in the view tree
        // and fails on !! if there is none.
        DevicePreferences.saveScanners(ctx, listOf(DevicePreferences.ScannerDeviceEntry("s1", "Вграден скенер", "builtin")))
        open("new_operations/revision") { state().locations.isNotEmpty() }
        waitForText("Ревизия на склад")
        rule.onNodeWithText("Магазин Център").performClick()
        await { state().storeItems.isNotEmpty() }

        // The built-in scanner types into the native field. A code sent without Enter stays there
        // until the pause takes it; the screen then empties the field for the next one.
        val field = scanEditText(rule.activity.window.decorView)!!
        // Appended on the UI thread without a newline, so only the pause can take the code.
        rule.runOnUiThread { field.append("3800001000014") }
        await { state().selectedRows.size == 1 }
        // The second code goes in only after the field is empty, so it is read alone and not
        // joined to the first.
        await { field.text.isEmpty() }
        // The trailing newline ends this code at once.
        rule.runOnUiThread { field.append("3800001000038\n") }
        await { state().selectedRows.size == 2 }
        // Rows in scan order: goods 1 and 3.
        assertEquals(listOf(1, 3), state().selectedRows.map { it.item.id })
    }

    /** The hardware scan field's native EditText, inside the compose view. */
    private fun scanEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { scanEditText(group.getChildAt(it)) } }

    @Test
    fun aWriteOffTakesItsGoodsOffTheObjectsStockAtTheManager() {
        val before = stock(1, 2)
        open("new_operations/write_off")
        rule.onNodeWithText("Добави стока").performClick()
        pick("Кафе на зърна 250 г", qty = "2")
        rule.onNodeWithText("Затвори").performClick()

        rule.onNodeWithText("Запис").performClick()
        waitForText("Операции")
        // One type 11 line of 2 for good 2, and object 1's stock drops by 2.
        assertEquals(listOf(2 to 2.0), operations(11).map { it.int("good_id") to it.dbl("qtty") })
        assertEquals(before - 2.0, stock(1, 2), 1e-9)
    }

    @Test
    fun aTransferRequestIsBuiltFromTheManagersSuggestionsForTheCoverDays() {
        // The shop sold 115 waters in the last 30 days and holds 5: 7 days need 27, 22 more.
        manager.stub.postSale(2, LocalDateTime.now().minusDays(3), 1 to 115.0)
        // Destination and partner are stored before opening, so the screen starts with both. open
        // waits until both are in the state.
        TransferRequestPreferences.setDestination(ctx, LocationDTO(id = 2, name = "Склад Запад"))
        TransferRequestPreferences.setPartner(ctx, PartnerDTO(id = 3, company = "Ресторант Лоза ЕООД", city = null, phone = null, groupId = 1, code = "3"))
        // Existing type 19 document numbers, so only the new request's lines are compared.
        val earlier = operations(19).map { it.int("document_number") }.toSet()
        open("new_operations/transfer_request") { state().transferDestinationLocation != null && state().selectedPartner != null }

        // Asks for suggestions covering 7 days. The snackbar then reports the single row added.
        rule.onNodeWithText("7 дни покритие").performClick()
        waitForText("Добавени 1 реда.")
        assertEquals(listOf(1 to 22.0), state().selectedRows.map { it.item.id to it.quantity })

        // The snackbar lies over the button.
        rule.onNodeWithText("Запис").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Операции")
        val lines = operations(19).filter { it.int("document_number") !in earlier }
        assertEquals(listOf(1 to 22.0), lines.map { it.int("good_id") to it.dbl("qtty") })
        // object_id 1 and partner_id 3, the stored partner.
        assertEquals(listOf(1 to 3), lines.map { it.int("object_id") to it.int("partner_id") })
    }

    @Test
    fun labelsOfTwoItemsReachTheLabelPrinter() {
        // A local sink whose address goes into the saved printer list. It is closed in finally
        // even when an assertion fails.
        val sink = PrinterSink().start()
        try {
            // One LABEL_LAN printer aimed at the sink.
            AppUserPreferences.prefs(ctx).edit()
                .putString("saved_printers_json", """[{"id":"l1","type":"LABEL_LAN","name":"Етикети","address":"${sink.address}"}]""")
                .commit()
            // With { true } no check on store items is needed before the labels screen counts as
            // open.
            open("new_operations/labels") { true }
            rule.onNodeWithText("Добави стока").performClick()
            pick("Кафе на зърна 250 г")
            pick("Минерална вода 0.5 л")
            rule.onNodeWithText("Затвори").performClick()

            rule.onNodeWithText("Печат").performClick()
            await { sink.jobs.isNotEmpty() }
            // Exactly one job is expected. It is decoded as windows-1251 so both Cyrillic names
            // can be searched in it.
            val job = String(sink.jobs.single(), Charset.forName("windows-1251"))
            for (name in listOf("Кафе на зърна 250 г", "Минерална вода 0.5 л")) assertTrue("missing '$name' in:\n$job", job.contains(name))
        } finally {
            sink.close()
        }
    }
}
