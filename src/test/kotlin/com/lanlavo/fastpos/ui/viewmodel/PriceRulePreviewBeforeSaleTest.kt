/*
 * Drives OrdersViewModel through an online sale against the Manager stub and checks that price
 * rules are shown before anything is saved. The test writes the session settings, binds the view
 * model, loads master data, builds one row and submits. The submit stops at priceRulePreview until
 * confirmPriceRulePreview is called. Only after that does the operations table hold the sale with
 * the ruled discount. waitUntil pumps the Robolectric main looper between checks, because the view
 * model's state changes only when queued main-thread work runs.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.os.Looper
import com.lanlavo.fastpos.testing.ManagerStubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.manager.dbl
import stubs.manager.int

/** A sale saved online goes through the Manager's price rules: the changed rows are shown, then saved as ruled. */
@RunWith(RobolectricTestRunner::class)
class PriceRulePreviewBeforeSaleTest {

    @get:Rule
    val manager = ManagerStubRule()

    /**
     * Polls the condition every 10 ms and idles the main looper each round, so posted work can
     * finish. After 15 seconds check throws an IllegalStateException that names what was awaited,
     * rather than letting the test hang.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aQuantityRuleIsPreviewedAndTheSaleIsSavedWithItsDiscount() {
        val ctx = manager.context
        // commit is synchronous, so user, object, the price-rule switch and the discount cap are
        // on disk before the view model reads them.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putInt("object_id", 1).putBoolean("allow_price_rules", true)
            .putFloat("max_discount_percent", 20f).commit()
        val vm = OrdersViewModel()
        vm.bindContext(ctx)
        vm.switchOrderDraftStyle("sale", ctx)
        vm.setOperationType(2)
        vm.loadSaleDeliveryBootstrap(ctx, fallbackTradeObjectId = 1)
        vm.setCurrentUser(1)
        // Waits until loading has ended with items present, because the partner and item lookups
        // below use single and would throw on an empty list.
        waitUntil("master data") { vm.newOrderState.value.let { !it.isLoading && it.items.isNotEmpty() } }
        val s = vm.newOrderState.value
        vm.setPartner(s.partners.single { it.id == 2 })
        // One row of 12 units of item 1 at 0.70 with no discount. The rule applied on submit is
        // expected to raise that 0 % to 5 %.
        vm.addRow(s.items.single { it.id == 1 }, 12.0, 0.70)

        vm.submitOrder(ctx)
        waitUntil("the preview") { vm.priceRulePreview.value.isNotEmpty() }
        val preview = vm.priceRulePreview.value.single()
        assertEquals(0.0, preview.initialDiscount, 1e-9)
        assertEquals(5.0, preview.finalDiscount, 1e-9)
        // Nothing numbered 44 is in operations yet, which proves the preview comes ahead of the
        // save rather than after it.
        assertTrue(manager.stub.store.table("operations").none { it.int("document_number") == 44 })

        vm.confirmPriceRulePreview()
        waitUntil("the save") { vm.newOrderState.value.success }
        // single also proves the sale was written once, as one line of operation type 2 under
        // document 44.
        val line = manager.stub.store.table("operations").single { it.int("operation_type") == 2 && it.int("document_number") == 44 }
        assertEquals(12.0, line.dbl("qtty"), 1e-9)
        assertEquals(5.0, line.dbl("discount"), 1e-9)
        assertEquals(44, vm.newOrderState.value.pendingSettlementAfterSale?.documentNumber)
    }
}
