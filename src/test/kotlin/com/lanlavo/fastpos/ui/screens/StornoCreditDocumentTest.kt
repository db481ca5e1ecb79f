package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.dbl
import stubs.manager.int

/** The storno document through StornoCreditOperationScreen, the real view model and the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
// The client search dialog has a text field: see SaleAndPosDocumentTest for the size.
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class StornoCreditDocumentTest {

    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context get() = manager.context
    private val model = OrdersViewModel()
    private lateinit var nav: NavHostController

    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun state() = model.newOrderState.value

    /** Behind the licence gate, as the licence check leaves app_settings; the client's sale of this month picked. */
    private fun openWithSaleOf(vararg lines: Pair<Int, Double>): Int {
        val sale = manager.stub.postSale(2, LocalDateTime.now(), *lines)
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
                composable("settlements") { Text("Разплащане") }
            }
        }
        rule.runOnUiThread { nav.navigate("new_operations/storno_credit") }
        await { !state().isLoading && state().items.isNotEmpty() && state().selectedLocation != null }
        rule.onNodeWithText("Клиент: —").performClick()
        waitForText("Бакалия Слънце ООД")
        rule.onNodeWithText("Бакалия Слънце ООД").performClick()
        // With client and object chosen, the pick of the source sale opens by itself.
        waitForText("Текущ месец")
        rule.onNodeWithText("Текущ месец").performClick()
        waitForText("Продажба № $sale")
        rule.onNodeWithText("Продажба № $sale").performClick()
        rule.onNodeWithText("Към документа").performClick()
        await { state().linkedStornoSourceDocuments.isNotEmpty() }
        return sale
    }

    private fun swipeIn(itemName: String) {
        rule.onAllNodesWithText(itemName).onLast().performTouchInput { swipeLeft() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aStornoOfOneLineOfASalePickedByMonthIsSavedAtTheManagerWithItsSourceSale() {
        val sale = openWithSaleOf(1 to 3.0, 2 to 1.0)
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        assertEquals(3.0, state().selectedRows.single().quantity, 1e-9)

        rule.onNodeWithText("Запис").performClick()
        waitForText("Разплащане")

        val storno = manager.stub.store.table("operations").filter { it.int("operation_type") == 34 }
        assertEquals(listOf(1), storno.map { it.int("good_id") })
        assertEquals(3.0, storno.single().dbl("qtty"), 1e-9)
        val link = manager.stub.store.table("transformations").single()
        assertEquals(sale, link.int("root_document_number"))
        assertEquals(storno.single().int("document_number"), link.int("to_document_number"))
    }

    @Test
    fun aStornoLineBeyondTheReturnableQuantityIsRefused() {
        openWithSaleOf(1 to 3.0)
        swipeIn("Минерална вода 0.5 л")
        await { state().selectedRows.size == 1 }
        // All of the line is in the storno: a second swipe adds nothing.
        swipeIn("Минерална вода 0.5 л")
        assertEquals(1, state().selectedRows.size)

        model.updateRow(0, state().selectedRows[0].copy(quantity = 4.0))
        rule.onNodeWithText("Запис").performClick()
        waitForText("за връщане са най-много 3 от продажбата")
        assertEquals(0, manager.stub.store.table("operations").count { it.int("operation_type") == 34 })
    }
}
