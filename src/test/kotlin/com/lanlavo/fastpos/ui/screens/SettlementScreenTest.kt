/*
 * Drives SettlementScreen and PosOperationScreen end to end under Robolectric, against the Manager
 * stub from ManagerStubRule and, in the POS case, a FiscalDeviceStub on a local port. Each test
 * seeds data on the stub and calls openSettlements. That writes app_settings, binds the shared
 * OrdersViewModel and composes a NavHost that jumps to the route under test. The test then clicks
 * through the UI and polls with await, which idles the main looper on every check so the view
 * model's coroutines can resume. Results are read back from the stub's open debts, payment and
 * receipt rows, the printed fiscal lines and the navigation back stack.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.swipeRight
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonParser
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.CashPaymentLimitRules
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.FiscalUnpLocalStore
import com.lanlavo.fastpos.util.PosPartnerPreferences
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStub
import stubs.manager.dbl
import stubs.manager.int
import stubs.manager.openDebts
import stubs.manager.postOperation
import stubs.manager.rows

/** Settlements through SettlementScreen on the Manager stand-in (and the fiscal printer stand-in for POS). */
// Dialogs never get idle under Robolectric in windows wider than 320dp (robolectric/robolectric#8460):
// the partner pick and the payment are dialogs, so these tests run in a narrow window.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class SettlementScreenTest {
    /**
     * Declared before the compose rule but given no order, so JUnit does not guarantee which of
     * the two wraps the other; the tests only need the stub and its context up before
     * openSettlements runs.
     */
    @get:Rule
    val manager = ManagerStubRule()

    // The test rule's default effect dispatcher is unconfined: a coroutine of the screen would go on
    // on the HTTP client's or the fiscal printer's thread and navigate from there. A standard test
    // dispatcher brings it back to the main thread, as AndroidUiDispatcher does in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * JUnit builds a new test instance per test method, so every test gets a fresh view model with
     * no state left over from another test.
     */
    private val model = OrdersViewModel()
    /**
     * Assigned inside setContent on the first composition; reading it before openSettlements has
     * composed throws UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavHostController

    /** A new sale on the stand-in (it takes the next number): [lines] of good id to quantity and price. */
    private fun sale(partnerId: Int, vararg lines: Triple<Int, Double, Double>): Int {
        // One JSON object per triple, all with the same partner. Kotlin's Double formatting puts
        // values such as 10.0 and 5.9 straight into the JSON numbers.
        val json = lines.joinToString(",", "[", "]") { (good, qtty, price) ->
            """{"operation_type":2,"object_id":1,"partner_id":$partnerId,"user_id":1,"good_id":$good,"qtty":$qtty,"price_out":$price,"date":"2026-02-01"}"""
        }
        // Posts every line in one call, so they form a single document; the number of the new sale
        // is read from the "acct" field of the response body.
        return JsonParser.parseString(manager.stub.postOperation(JsonParser.parseString(json).asJsonArray).body).asJsonObject.int("acct")
    }

    /**
     * Null once the document is no longer listed among the open debts, which is how the tests see
     * a fully paid sale.
     */
    private fun openDebt(documentNumber: Int): Double? =
        manager.stub.openDebts(1).firstOrNull { it["document_number"] == documentNumber }?.get("open_amount") as Double?

    private fun openSettlements(route: String = "settlements") {
        // Written with commit(), which is synchronous, so the settings are on disk before the view
        // model is bound and before the screen reads them.
        manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("object_id", 1).putString("object_name", "Магазин Център").putInt("user_id", 1)
            .putBoolean("vat_included", true).commit()
        // Binding goes after the settings write so the view model sees the object, user and VAT
        // values just stored.
        model.bindContext(manager.context)
        rule.setContent {
            nav = rememberNavController()
            // "orders" stays as the start destination, so it lies beneath the tested route and
            // becomes where the screens navigate back to after a save or a payment.
            NavHost(nav, startDestination = "orders") {
                composable("orders") { Text("Операции") }
                composable("settlements") { SettlementScreen(nav, model) }
                composable("new_operations/pos") { PosOperationScreen(nav, model, 1, "Магазин Център", 1) }
            }
            // Runs once after the first composition, when nav already has its graph; navigating
            // from the body of setContent would happen before the NavHost is set up.
            LaunchedEffect(Unit) { nav.navigate(route) }
        }
    }

    /** Waits with the main looper run each time: the view model's coroutines resume there. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // Without this idle, continuations posted to the main looper by the view model would wait,
        // and the condition would keep failing until the 20 s timeout.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Exact whole-text match: a label that only contains the text does not count.
     */
    private fun waitForText(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun pickPartner(name: String) {
        waitForText("Изберете клиент")
        rule.onNodeWithText("Изберете клиент").performClick()
        waitForText(name)
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun partnerPaysOneSaleInFullAndPartOfAnother() {
        val second = sale(2, Triple(2, 10.0, 5.9))
        openSettlements()
        pickPartner("Бакалия Слънце ООД")
        waitForText("Продажба $second")
        // The node list is queried again on every click, because each click recomposes the list;
        // every sale shown for the partner ends up selected.
        rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { rule.onAllNodes(isToggleable())[it].performClick() }
        rule.onNodeWithText("Плащане").performClick()
        // Sale 41 has 32.20 open, the new one 59.00: 52.20 pays 41 and 20.00 of the other.
        rule.onNodeWithText("Платено").performTextInput("52.20")
        rule.onNodeWithText("Плати").performClick()

        await { nav.currentDestination?.route == "orders" }
        assertEquals(null, openDebt(41))
        assertEquals(39.0, openDebt(second)!!, 0.001)
        // The first two payment rows are already on the stub before the test, so drop(2) keeps
        // only the two this settlement wrote, in allocation order.
        assertEquals(listOf(32.2, 20.0), manager.stub.rows("payments").drop(2).map { it.dbl("qtty") })
    }

    @Test
    fun posSaleHandedOverIsPaidInCashAndItsFiscalReceiptPrints() {
        val device = FiscalDeviceStub(FiscalBrand.DATECS)
        FiscalDevicePreferences.save(
            manager.context,
            FiscalDeviceConfig(FiscalBrand.DATECS, "datecs_fp_700x", FiscalCommunicationType.LAN, "127.0.0.1:${device.port}"),
        )
        PosPartnerPreferences.setDefaultPartner(manager.context, 1, "Клиент на дребно")
        // Sales printed offline before took the device's local sale numbers up to 4.
        FiscalUnpLocalStore.writeNextCounter(manager.context, "FD000001", 1, 5)
        openSettlements("new_operations/pos")
        // The default partner is applied asynchronously; scanning before it is set would build the
        // sale without a partner.
        await { model.newOrderState.value.selectedPartner?.id == 1 }
        for (barcode in listOf("3800001000038", "3800001000014")) {
            // The same field is found again for the IME action, because the text input recomposes
            // it; the action is what looks up the barcode and adds the row.
            rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performTextInput(barcode)
            rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performImeAction()
        }
        await { model.newOrderState.value.selectedRows.size == 2 }
        // The save hands the sale over to its payment: SettlementScreen opens with the sale's amount.
        rule.onNodeWithText("Запис").performClick()
        val prefs = manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Both conditions are needed: the route can change before the pending amount reaches the
        // preferences, and the amount is read right after.
        await { nav.currentDestination?.route == "settlements" && prefs.contains("pending_settlement_amount_str") }
        val amount = prefs.getString("pending_settlement_amount_str", "")!!
        val number = prefs.getInt("pending_settlement_document_number", 0)
        waitForText("Дължимо: $amount")
        rule.onNodeWithText("Плати").performClick()

        // Paid and printed, a new POS sale opens above the operations.
        await { nav.currentDestination?.route == "new_operations/pos" }
        // The settlements entry has been popped, so the new POS sale sits directly above "orders".
        assertEquals(listOf("orders", "new_operations/pos"), nav.currentBackStack.value.mapNotNull { it.destination.route })
        // use closes the device stub after the checks, even when one of them fails.
        device.use {
            // Exactly one payment line is printed, and it carries the amount that was handed over
            // through the preferences.
            assertEquals(listOf("ПЛАЩАНЕ $amount"), it.printed.filter { line -> line.startsWith("ПЛАЩАНЕ") })
            val text = it.printed.joinToString("\n")
            assert("Хляб пълнозърнест 700 г" in text && "Минерална вода 0.5 л" in text) { text }
        }
        assertEquals(null, openDebt(number))
        // single() also checks that exactly one receipt row was recorded for the paid sale.
        val receipt = manager.stub.rows("ecr_receipts").single()
        assertEquals(number, receipt.int("document_number"))
        assertEquals("FD000001-0001-0000001", receipt.get("unp_description").asString)
        // The Manager's lower number does not take the local counter back over numbers used offline.
        assertEquals(5L, FiscalUnpLocalStore.readNextCounter(manager.context, "FD000001", 1))
    }

    @Test
    fun amountAboveTheDueSumAndCashOverTheLimitAreRefused() {
        // A sale of 10 × 600.00, so 6000.00 is due on it.
        val big = sale(3, Triple(1, 10.0, 600.0))
        openSettlements()
        pickPartner("Ресторант Лоза ЕООД")
        waitForText("Продажба 42")
        // Only the first toggle is selected: sale 42, which has 37.00 open, as the last assertions
        // confirm. Paying 40 against it is above the due sum and is refused.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Плащане").performClick()
        rule.onNodeWithText("Платено").performTextInput("40")
        rule.onNodeWithText("Плати").performClick()
        waitForText("Въведете валидна сума за плащане.")
        rule.onNodeWithText("Отказ").performClick()

        // A swipe opens the payment of that document alone; a double tap fills its due sum.
        rule.onNodeWithText("Продажба $big").performTouchInput { swipeRight(endX = left + 400f) }
        // Formatted with "%.2f" in the default locale, as the assertion expects the screen to show
        // it.
        waitForText("Дължимо: " + "%.2f".format(6000.0))
        rule.onNodeWithText("Дължимо: " + "%.2f".format(6000.0)).performTouchInput { doubleClick() }
        rule.onNode(hasText("%.2f".format(6000.0)) and hasText("Платено")).assertExists()
        rule.onNodeWithText("Плати").performClick()
        // The dialog tells of the limit; the refusal repeats it in the snackbar.
        await { rule.onAllNodesWithText(CashPaymentLimitRules.BANK_ONLY_MESSAGE).fetchSemanticsNodes().size == 2 }

        // Both refusals leave the debts as they were: 37.00 on sale 42 and the full 6000.00 on the
        // big sale.
        assertEquals(37.0, openDebt(42)!!, 0.001)
        assertEquals(6000.0, openDebt(big)!!, 0.001)
    }
}
