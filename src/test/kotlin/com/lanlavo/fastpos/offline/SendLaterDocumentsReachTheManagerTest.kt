package com.lanlavo.fastpos.offline

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonObject
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.ui.screens.PosOperationScreen
import com.lanlavo.fastpos.ui.screens.TransferOperationScreen
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.PosPartnerPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.ManagerStub
import stubs.manager.int

/**
 * A document saved while the Manager stand-in is closed, before any full sync (the offline outbox
 * can't number it), waits in the send-later queue; with the stand-in back, the queue prompt of its
 * kind takes it into the form and its save posts it.
 */
@RunWith(RobolectricTestRunner::class)
// A Compose dialog with a text field (the item picker's form) never gets idle under Robolectric at
// the landscape sizes (robolectric/robolectric#8460): this runs at a size where it does.
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class SendLaterDocumentsReachTheManagerTest {

    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context get() = manager.context
    /**
     * One model per test instance, passed to both routes, so leaving a screen and entering it
     * again keeps the same state that state() reads.
     */
    private val model = OrdersViewModel()
    /**
     * Assigned inside setContent, so it is usable only after open has composed the NavHost.
     */
    private lateinit var nav: NavHostController

    private fun state() = model.newOrderState.value

    /** Waits with the main looper run each time: the view model resumes there from the HTTP client's threads. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // Without this idle, results posted to the main looper never land, and waitUntil times out
        // even after the reply has arrived.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Substring match: a label that is part of a longer message counts. It waits as long as await,
     * up to 20 s.
     */
    private fun waitForText(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Behind the licence gate, as the licence check leaves app_settings, then the screen from its route. */
    private fun open(route: String) {
        // commit is synchronous, so the session values are stored before the screens read them
        // during composition.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putString("user_name", "Иван Петров")
            .putInt("object_id", 1).putString("object_name", "Магазин Център")
            .putBoolean("vat_included", true)
            .commit()
        rule.setContent {
            nav = rememberNavController()
            // Starting on a placeholder route means the screen under test is reached by navigate,
            // the same way enter reaches it again later.
            NavHost(nav, startDestination = "orders") {
                composable("orders") { Text("Операции") }
                composable("new_operations/pos") { PosOperationScreen(nav, model, 1, "Магазин Център", 1) }
                composable("new_operations/transfer") { TransferOperationScreen(nav, model, 1, "Магазин Център", 1) }
                // The sale hands over to this route after its save; only its text is checked.
                composable("settlements") { Text("Разплащане") }
            }
        }
        enter(route)
    }

    private fun enter(route: String) {
        rule.runOnUiThread { nav.navigate(route) }
        // A screen counts as entered once its master data has loaded: it is no longer loading and
        // the item list is not empty.
        await { state().let { !it.isLoading && it.items.isNotEmpty() } }
    }

    /**
     * Saves the open document with the stand-in closed and keeps it locally: it is queued under local
     * number 1. With the stand-in back the document is entered again, its prompt taken and the
     * document saved: the entry is marked sent. Returns the stand-in's lines of [operationType] under
     * the number the entry was sent as.
     */
    private fun saveLaterThenSend(route: String, label: String, operationType: Int): List<JsonObject> {
        val port = manager.stub.port
        manager.stub.close()
        rule.onNodeWithText("Запис").performClick()
        waitForText("Запази локално")
        rule.onNodeWithText("Запази локално").performClick()
        val queue = PendingOperationsStore.get(ctx)
        await { queue.pendingEntries().isNotEmpty() }
        // single() also asserts that exactly one entry is queued.
        val queued = queue.pendingEntries().single()
        // The rule reset the offline database, so this is the first entry and gets local number 1.
        assertEquals(1, queued.localNumber)
        val saved = hasText("е запазена локално (№ 1). Ще се изпрати при ръчен запис с връзка.", substring = true)
        // First wait for the confirmation to appear, then for it to go away below.
        await { rule.onAllNodes(saved).fetchSemanticsNodes().isNotEmpty() }
        // Shown out its time, the message is consumed (it would show again if the screen were left sooner).
        await { rule.onAllNodes(saved).fetchSemanticsNodes().isEmpty() }

        ManagerStub(port).start().use { back ->
            rule.runOnUiThread { nav.popBackStack() }
            // Entering the screen again makes it check the queue, which shows the prompt for this
            // document's kind.
            enter(route)
            waitForText("Има неизпратена $label (локален № 1)")
            // Answering Да takes the queued document into the form.
            rule.onNodeWithText("Да").performClick()
            // The entry's load of the master data ends before the save (a save while it loads is refused).
            await { !state().isLoading && state().selectedRows.isNotEmpty() }
            rule.onNodeWithText("Запис").performClick()
            // SENT is set only once the save has posted the entry; serverDocumentNumber is read
            // after that.
            await { queue.entryById(queued.id)?.status == "SENT" }
            val number = queue.entryById(queued.id)!!.serverDocumentNumber
            // Filtering on both type and number keeps lines of any other document out of the
            // result.
            return back.store.table("operations").filter { it.int("operation_type") == operationType && it.int("document_number") == number }
        }
    }

    /**
     * This overrides the class size with a landscape one: this flow types only into the screen's
     * own search field, not into a dialog's.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    fun aSaleKeptForLaterReachesTheManagerOnceItIsBack() {
        PosPartnerPreferences.setDefaultPartner(ctx, 1, "Клиент на дребно")
        open("new_operations/pos")
        await { state().selectedPartner?.id == 1 }
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performTextInput("3800001000014")
        rule.onNode(hasSetTextAction() and hasText("Търсене / баркод")).performImeAction()
        await { state().selectedRows.size == 1 }

        // Operation type 2 is a sale, the same default that postSale uses.
        val lines = saveLaterThenSend("new_operations/pos", "Продажба", 2)

        // Expected: one line, good 1 for partner 1. The scanned item and the default partner
        // survive the round trip through the queue.
        assertEquals(listOf(1 to 1), lines.map { it.int("good_id") to it.int("partner_id") })
        // Saved, the sale hands over to its payment as any other.
        waitForText("Разплащане")
    }

    /**
     * No qualifiers here, so it uses the class size, where the item picker dialog's text field can
     * get idle.
     */
    @Test
    fun aTransferKeptForLaterReachesTheManagerOnceItIsBack() {
        open("new_operations/transfer")
        rule.onNodeWithText("Обект (целеви): —").performClick()
        rule.onNodeWithText("Склад Запад").performClick()
        // The destination is picked by its label; id 2 confirms that the chosen object was stored.
        await { state().transferDestinationLocation?.id == 2 }
        rule.onNodeWithText("Добави стока").performClick()
        rule.onNode(hasSetTextAction() and hasText("Търсене на стока")).performTextInput("Кафе")
        waitForText("Кафе на зърна 250 г")
        rule.onNodeWithText("Кафе на зърна 250 г").performClick()
        rule.onNodeWithText("Добави").performClick()
        await { state().selectedRows.size == 1 }
        // The picker dialog is closed so the screen's Запис button can be reached inside
        // saveLaterThenSend.
        rule.onNodeWithText("Затвори").performClick()

        val lines = saveLaterThenSend("new_operations/transfer", "Трансфер", 8)

        // Transfer lines carry dest_object_id; both the good and the destination are 2 here.
        assertEquals(listOf(2 to 2), lines.map { it.int("good_id") to it.int("dest_object_id") })
    }
}
