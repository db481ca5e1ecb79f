package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.postSale
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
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

/** Delivery, transfer, transfer request, revision and labels through their screens, the real view model and the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
// A Compose dialog with a text field (the partner search, the item form) never gets idle under
// Robolectric at the landscape sizes (robolectric/robolectric#8460): these run at a size where it does.
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class StockDocumentsTest {

    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context get() = manager.context
    private val model = mutableStateOf(OrdersViewModel())
    private lateinit var nav: NavHostController

    /** Behind the licence gate, as the licence check leaves app_settings, then the screen from its route. */
    private fun open(route: String) {
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putBoolean("vat_included", true)
            .commit()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                composable("orders") { Text("Операции") }
                composable("new_operations/delivery") { DeliveryOperationScreen(nav, model.value, 1, "Магазин Център", 1) }
            }
        }
        rule.runOnUiThread { nav.navigate(route) }
        await { state().let { !it.isLoading && it.items.isNotEmpty() && it.storeItems.isNotEmpty() } }
    }

    /** Waits with the main looper run each time: the view model resumes there from the HTTP client's threads. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun state() = model.value.newOrderState.value

    private fun operations(type: Int) = manager.stub.store.table("operations").filter { it.int("operation_type") == type }

    @Test
    fun aDeliveryFilledFromTheSuppliersRequestIsHeldByTheManagerWithTheReceivedQuantities() {
        val request = manager.stub.postSale(4, LocalDateTime.now().minusDays(1), 1 to 10.0, 3 to 5.0, operationType = 12)
        val earlier = operations(1).map { it.int("document_number") }.toSet()
        open("new_operations/delivery")
        rule.onNodeWithText("Доставчик: —").performClick()
        waitForText("Зеленчуци Юг ЕООД")
        rule.onNodeWithText("Зеленчуци Юг ЕООД").performClick()
        await { state().selectedPartner?.id == 4 }

        rule.onNodeWithText("Заявки").performClick()
        waitForText("(2 реда)")
        rule.onNodeWithText("№ $request", substring = true).performClick()
        rule.onNodeWithText("Добави").performClick()
        await { state().linkedDeliveryRequestDocumentNumbers == setOf(request) }

        // Water came short: 8 of the 10 requested; the bread as requested.
        rule.onNodeWithText("Минерална вода 0.5 л").performTouchInput { swipeLeft() }
        waitForText("Кол.")
        rule.onNode(hasSetTextAction() and hasText("Кол.")).performTextReplacement("8")
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.singleOrNull()?.quantity == 8.0 }
        rule.onNodeWithText("Хляб пълнозърнест 700 г").performTouchInput { swipeLeft() }
        waitForText("Кол.")
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.size == 2 }
        assertEquals(DeliveryQtyTick.Moderate, deliveryQtyTickForGood(1, mapOf(1 to 8.0), state().requestComparisonQtyByGoodId))

        rule.onNodeWithText("Запис").performClick()
        waitForText("Операции")
        val lines = operations(1).filter { it.int("document_number") !in earlier }
        assertEquals(listOf(1 to 8.0, 3 to 5.0), lines.map { it.int("good_id") to it.dbl("qtty") })
        // At the last delivery price.
        assertTrue(lines.all { it.int("partner_id") == 4 })
        assertEquals(0.4, lines[0].dbl("price_in"), 1e-9)
    }

    @Test
    fun aDeliveryWithoutASupplierIsRefusedWithTheScreensMessage() {
        val before = operations(1).size
        open("new_operations/delivery")
        rule.onNodeWithText("Добави стока").performClick()
        rule.onNode(hasSetTextAction() and hasText("Търсене на стока")).performTextInput("Кафе")
        waitForText("Кафе на зърна 250 г")
        rule.onNodeWithText("Кафе на зърна 250 г").performClick()
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.size == 1 }
        rule.onNodeWithText("Затвори").performClick()

        rule.onNodeWithText("Запис").performClick()
        waitForText("Изберете доставчик.")
        assertEquals(before, operations(1).size)
    }
}
