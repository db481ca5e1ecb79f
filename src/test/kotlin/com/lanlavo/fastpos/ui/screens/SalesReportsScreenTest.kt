/*
 * Opens the reports screen on Robolectric with a fresh OrdersViewModel and checks the sales it
 * lists for today and for seven days. It also checks that in offline mode the list comes from the
 * offline outbox. The @Before step writes object 1 and user 1 into app_settings. Sales are posted
 * to the Manager stub or queued in the outbox before the screen opens, so the first load already
 * sees them. awaitText idles the main looper on each poll, so loads that finish on other threads
 * reach the screen.
 */
package com.lanlavo.fastpos.ui.screens

import android.os.Looper
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.postSale
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.OfflineConnectionMode
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Справки (SalesReportsScreen) with the real view model, against the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class SalesReportsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val manager = ManagerStubRule()

    @Before
    fun session() {
        manager.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .commit()
    }

    /**
     * Each call hosts the screen with its own view model, so no state carries over from another
     * test.
     */
    private fun open() = rule.setContent { SalesReportsScreen(rememberNavController(), OrdersViewModel()) }

    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Formats an amount to two decimals to match the screen's text.
     */
    private fun money(v: Double) = "%.2f".format(v)

    @Test
    fun todaysReportListsTheDaysSalesAndTheSevenDaysChipAddsTheOlderOne() {
        val now = LocalDateTime.now()
        // postSale's first argument is the partner id, and its result is the document number, used
        // for the row text and as the list key; three days back falls outside today but inside
        // seven days.
        val older = manager.stub.postSale(1, now.minusDays(3), 3 to 1.0)
        val first = manager.stub.postSale(2, now, 1 to 2.0)
        val second = manager.stub.postSale(3, now, 2 to 1.0, 4 to 1.0)

        open()
        // The last posted sale showing means the list has loaded.
        awaitText("№ $second")
        for (text in listOf("№ $first", "Бакалия Слънце ООД", money(1.60), "Ресторант Лоза ЕООД", money(13.90))) {
            rule.onNodeWithText(text).assertExists()
        }
        rule.onNodeWithText("Обект: Магазин Център").assertExists()
        rule.onNodeWithText("Потребител: Иван Петров").assertExists()
        // Today's period leaves out the three-day-old sale.
        rule.onNodeWithText("№ $older").assertDoesNotExist()

        rule.onNodeWithText("7 дни").performClick()
        // The oldest comes last, below the screen: the list scrolls to its key (the document number).
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToKeyAction()).performScrollToKey(older) }.isSuccess }
        rule.onNodeWithText("№ $older").assertExists()
        // The older sale went to partner 1.
        rule.onNodeWithText("Клиент на дребно").assertExists()
    }

    @Test
    fun offlineTheReportShowsTheOutboxSales() {
        val repo = OfflineRepository.get(manager.context)
        // The full sync fills the offline store; enqueueOperationDocument returns the queued
        // sale's local number.
        val local = runBlocking {
            repo.runFullSync(objectId = 1, userId = 1)
            repo.enqueueOperationDocument(
                OfflineOutboxKind.SALE, 2, 1,
                listOf(
                    CreateOperationDTO(
                        operationType = 2, date = LocalDate.now().toString(), objectId = 1, partnerId = 3, operatorId = 1,
                        userId = 1, note = null, goodId = 2, qtty = 2.0, priceIn = 4.10, priceOut = 6.50, clientOpId = "r-1",
                    ),
                ),
            )
        }
        // Offline mode makes the screen read the outbox instead of calling the stub, which the
        // last assertion checks.
        OfflineConnectionMode.set(manager.context, OfflineConnectionMode.MODE_OFFLINE)

        open()
        awaitText("№ $local")
        rule.onNodeWithText("Ресторант Лоза ЕООД").assertExists()
        // 2 x 6.50 = 13.00, the amount of the single queued line.
        rule.onNodeWithText(money(13.00)).assertExists()
        // No request on the sales meta path shows that the report did not ask the Manager.
        assertTrue(manager.stub.requests.none { it.path == "api/proxy/sales/meta" })
    }

    @Test
    fun aDayWithoutSalesSaysSo() {
        open()
        // Nothing was posted, so today's period has no sales.
        awaitText("Няма продажби за избрания период.")
    }
}
