/*
 * Drives offline mode end to end under Robolectric and checks what reaches the Manager stub's
 * tables and request log. setUp stores user 1 and object 1 and runs a first full sync. Each test
 * then toggles offline mode through SettingsScreen, or calls OrdersViewModel and the offline
 * repositories directly. SettingsScreen is composed only while settingsShown is true, so a test
 * can leave the screen and show it again. Every wait goes through await, which drains the main
 * looper on each poll; without that the view model's results would never land and the conditions
 * would never change.
 */
package com.lanlavo.fastpos.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonParser
import com.lanlavo.fastpos.MainActivity
import com.lanlavo.fastpos.data.local.OfflineOrderRepository
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.testing.ManagerStubRule
import com.lanlavo.fastpos.testing.onWorker
import com.lanlavo.fastpos.ui.screens.OrderDocumentKind
import com.lanlavo.fastpos.ui.screens.draftStyle
import com.lanlavo.fastpos.ui.screens.loadDocumentEntry
import com.lanlavo.fastpos.ui.screens.SettingsScreen
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.OfflineConnectionMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.manager.dbl
import stubs.manager.error
import stubs.manager.int
import stubs.manager.str

/** Offline mode from the settings' Връзка tab, against the Manager stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class OfflineModeTest {

    /**
     * Order 0 sets up the Manager stub before the compose rule starts its activity. The context,
     * the repository and the seeded preferences all come from it.
     */
    @get:Rule(order = 0)
    val manager = ManagerStubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * These are getters rather than stored values: each access asks the rule for its context and
     * OfflineRepository.get for the repository, so nothing is read before the rule has run.
     */
    private val context get() = manager.context
    private val repo get() = OfflineRepository.get(context)
    /**
     * One view model is shared by the composed SettingsScreen and the tests' direct calls. State
     * changed through one is what the other reads.
     */
    private val model = OrdersViewModel()
    /**
     * This is Compose state read inside setContent: flipping it composes SettingsScreen or removes
     * it.
     */
    private val settingsShown = mutableStateOf(false)

    @Before
    fun setUp() {
        // commit, not apply, writes user 1 and object 1 synchronously, so they are on disk before
        // the sync below and before any screen reads them.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putInt("user_id", 1).putInt("object_id", 1).commit()
        // The offline numbering starts from the counters of a first full sync.
        runBlocking { repo.runFullSync(objectId = 1, userId = 1) }
        rule.setContent {
            if (settingsShown.value) SettingsScreen(navController = rememberNavController(), onThemeModeChanged = {}, viewModel = model)
        }
    }

    /**
     * waitForIdle lets the recomposition caused by the flag finish before the caller looks for
     * nodes.
     */
    private fun showSettings(shown: Boolean) {
        settingsShown.value = shown
        rule.waitForIdle()
    }

    /**
     * Puts one sale line straight into the offline outbox, with no UI involved. It returns the Int
     * that enqueueOperationDocument gives back, which the tests then look up as the document
     * number on the Manager. clientOpId is built from good and quantity, so each call in a test
     * uses a different pair.
     */
    private fun queueSale(goodId: Int, qtty: Double): Int = runBlocking {
        repo.enqueueOperationDocument(
            OfflineOutboxKind.SALE, 2, 1,
            listOf(
                CreateOperationDTO(
                    operationType = 2, date = "2026-01-20", objectId = 1, partnerId = 2, operatorId = 1, userId = 1,
                    note = null, goodId = goodId, qtty = qtty, priceIn = 1.30, priceOut = 2.20, clientOpId = "t-$goodId-$qtty",
                ),
            ),
        )
    }

    /**
     * Returns the Manager rows of operation type 2 with that document number. An empty list means
     * the sale never arrived.
     */
    private fun stubSale(number: Int) =
        manager.stub.store.table("operations").filter { it.int("operation_type") == 2 && it.int("document_number") == number }

    /** Waits with the main looper run each time: the view model's coroutines resume there. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // The looper is drained before the condition is evaluated, so the condition sees results
        // posted just before. The whole wait fails after 20 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * With substring false a node's text must equal the argument. awaitText("2") therefore matches
     * only a node showing exactly 2.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        await { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun salesMadeInOfflineModeUploadWhenSwitchedBackOnline() {
        showSettings(true)
        // Takes the single toggleable node in the settings as the offline switch. A second
        // toggleable node would make onNode fail.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(OfflineConnectionMode.isExplicitOffline(context))

        // The user leaves the settings, opens a document and sells twice offline, then comes back.
        showSettings(false)
        // Loads a document for object 1 so the view model holds items. The last check depends on
        // this state being loaded again after going online.
        model.loadNewOrderData(context, 1)
        await { model.newOrderState.value.items.isNotEmpty() }
        // The two sales are queued as separate outbox entries. The test later asserts they get
        // different numbers and that each carries only its own good.
        val first = queueSale(3, 2.0)
        val second = queueSale(1, 5.0)
        // Item 77 is added on the Manager after the offline data was loaded. Seeing it in the view
        // model at the end shows the data was loaded again from the Manager.
        manager.stub.store.table("items") += newManagerItem()
        showSettings(true)
        // The pending-sales count shows as the bare text 2 once the shown screen reflects the
        // outbox.
        awaitText("2")
        assertEquals(2, model.offlinePendingCounts.value.sales)

        // The second click turns offline mode off, which starts the upload.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        awaitText("Онлайн режим. Изпратени операции: 2.")

        assertFalse(OfflineConnectionMode.isExplicitOffline(context))
        assertEquals(0, model.offlinePendingCounts.value.total)
        // Each sale is found by its own number and holds only its own good: 3 for the first and 1
        // for the second.
        assertEquals(listOf(3), stubSale(first).map { it.int("good_id") })
        assertEquals(listOf(1), stubSale(second).map { it.int("good_id") })
        assertTrue(first != second)
        // The last sync log row must record the upload mode.
        assertEquals("upload", manager.stub.store.table("sync_logs").last().str("mode"))
        // The open document's data is loaded again from the Manager.
        await { model.newOrderState.value.items.any { it.id == 77 } }
    }

    @Test
    fun aSaleInOfflineModeIsPricedByTheObjectsPriceGroupAndReachesTheManagerSo() {
        // Switches to offline mode with no UI. SettingsScreen is never composed in this test, so
        // every check goes through the view model and the repository.
        model.switchToOfflineMode(context)
        val kind = OrderDocumentKind.Pos
        loadDocumentEntry(kind.name, model, context, kind.draftStyle(), kind, 1, "Магазин Център", 1, mutableStateOf(false))
        val s = model.newOrderState.value
        // single fails if the id is missing or appears twice. The offline catalogue must therefore
        // hold exactly one partner 1 and one each of items 1 and 2.
        model.setPartner(s.partners.single { it.id == 1 })
        model.addRowAutoQtyOne(s.items.single { it.id == 1 })
        model.addRowAutoQtyOne(s.items.single { it.id == 2 })
        // Object 1 sells in price group 1 (price_out2), offline as online.
        assertEquals(listOf(0.70, 5.90), model.newOrderState.value.selectedRows.map { it.priceOut })

        // Submitting offline only queues the sale. The await below ends when the repository counts
        // one pending sale.
        model.submitOrder(context)
        await { runBlocking { repo.pendingCountsByKind() }.sales == 1 }
        // The row count before the switch lets drop take only the rows the upload appended.
        val before = manager.stub.store.table("operations").size
        var online: Result<String>? = null
        // The callback receives the switch's Result. The test only waits for it to be set; success
        // is judged by the empty queue and the uploaded rows.
        model.switchOfflineToOnline(context, 1) { online = it }
        // Done once the open document has been loaded again from the Manager.
        await { online != null && !model.newOrderState.value.isLoading }
        assertEquals(0, runBlocking { repo.pendingCount() })
        val uploaded = manager.stub.store.table("operations").drop(before)
        // The uploaded prices are the ones picked offline, 0.70 and 5.90, in row order.
        assertEquals(listOf(1 to 0.70, 2 to 5.90), uploaded.map { it.int("good_id") to it.dbl("price_out") })
    }

    /**
     * Built as a JsonObject so it can be appended to the stub's items table in the shape the
     * Manager stores.
     */
    private fun newManagerItem() = JsonParser.parseString(
        """{"id": 77, "code": "7701", "name": "Сок портокал 1 л", "measure1": "бр.", "price_out1": 3.2, "price_in": 2.1, "group_id": 1, "deleted": false, "vat_rate": 20.0, "vat_group": "Б"}""",
    ).asJsonObject

    @Test
    fun fullSyncBringsAnItemAddedOnTheManagerIntoTheLocalCatalogue() {
        // The item is added before the settings appear, so it can only reach the local cache
        // through the full sync.
        manager.stub.store.table("items") += newManagerItem()
        showSettings(true)

        // Clicks the full sync button.
        rule.onNodeWithText("Пълна синхронизация").performScrollTo().performClick()
        awaitText("Синхронизацията завърши.", substring = true)

        // Reads the on-disk cache, not the view model, so the sync must have written the new item
        // there.
        assertEquals("Сок портокал 1 л", OfflineMasterDataCache.readItems(context).single { it.id == 77 }.name)
    }

    /** Queues a sale beyond the stand-in's stock of good 3 (25) and sends it: the Manager refuses it. */
    private fun refusedSale(): Int {
        // Queued directly into the outbox, then sent by hand from the settings. The single refusal
        // shows as an error count of 1.
        val refused = queueSale(3, 40.0)
        showSettings(true)
        rule.onNodeWithText("Изпращане на операции").performScrollTo().performClick()
        awaitText("Грешки при синхронизация: 1")
        return refused
    }

    @Test
    fun aRefusedUploadShowsInTheSyncErrorsWithItsMessageAndDiscardRemovesIt() {
        val refused = refusedSale()
        // performScrollTo fails when its node is missing. These two lines therefore assert that
        // both the app's message and the Manager's detail text are shown.
        rule.onNodeWithText("Няма достатъчна наличност в Microinvest за този ред.").performScrollTo()
        rule.onNode(hasText("Недостатъчна наличност:", substring = true)).performScrollTo()

        // The first Изтрий opens a confirmation. The last node with that text is the dialog's
        // button, and clicking it discards the entry.
        rule.onNodeWithText("Изтрий").performScrollTo().performClick()
        awaitText("Продажбата ще изчезне от локалните справки.", substring = true)
        rule.onAllNodesWithText("Изтрий").onLast().performClick()
        await { rule.onAllNodes(hasText("Няма достатъчна наличност в Microinvest за този ред.")).fetchSemanticsNodes().isEmpty() }

        // The discarded entry is gone from the repository and from the view model's counter, and
        // the Manager never got the sale.
        assertEquals(0, runBlocking { repo.outboxErrorCount() })
        assertEquals(0, model.offlineSyncErrorCount.value)
        assertTrue(stubSale(refused).isEmpty())
    }

    @Test
    fun aRefusedSaleRetriedFromTheSyncErrorsGoesThroughOnceTheStockIsThere() {
        val refused = refusedSale()
        // Raises the stub's stock of good 3 at object 1 to 100, so the same 40 goes through on
        // retry.
        manager.stub.store.table("store").single { it.int("object_id") == 1 && it.int("good_id") == 3 }.addProperty("qtty", 100.0)

        rule.onNodeWithText("Повтори").performScrollTo().performClick()
        awaitText("Изпратени операции: 1.")

        // The retried sale keeps the number returned when it was queued, and its Manager row holds
        // the full 40.
        assertEquals(listOf(40.0), stubSale(refused).map { it.dbl("qtty") })
        assertEquals(0, model.offlineSyncErrorCount.value)
        rule.onNodeWithText("Грешки при синхронизация: 1").assertDoesNotExist()
    }

    @Test
    fun anInvoiceRefusedForAGapInItsNumberingIsRepairedOrSentWithTheGapAllowed() {
        // Queues an invoice referencing one sale (type 2 with the given number) and returns what
        // enqueueInvoice gives. That value is later compared with the Manager's invoice_number.
        fun invoice(sale: Int, partner: Int) = runBlocking {
            repo.enqueueInvoice(CreateInvoiceRequestDTO(partnerId = partner, objectId = 1, userId = 1, operatorId = 1, sales = listOf(InvoiceSaleRefDTO(2, sale))))
        }
        // Counts invoice create requests, so a resend shows as a second call.
        fun invoiceCalls() = manager.stub.requests.count { it.path == "api/proxy/invoices/create" }
        // The sync must be idle before the error count is read, or the count could still change.
        fun awaitSyncIdle() = await { !model.isOfflineSyncRunning }
        invoice(41, 2)
        val second = invoice(42, 3)
        // The first invoice left the queue (as a refused one the user drops): the second's number leaves a gap.
        runBlocking { repo.discardOutboxError(repo.dao.outboxByKinds(listOf("INVOICE")).first().id) }
        showSettings(true)
        rule.onNodeWithText("Изпращане на операции").performScrollTo().performClick()
        awaitText("Грешки при синхронизация: 1")
        // The scroll asserts that the refusal text naming requested_invoice_number is on screen.
        rule.onNode(hasText("requested_invoice_number", substring = true)).performScrollTo()

        // The repair takes the Manager's counters and sends again: the number stays, so does the gap.
        rule.onNodeWithText("Поправи номерацията").performScrollTo().performClick()
        // The repair resends the invoice, which shows as a second create call.
        await { invoiceCalls() == 2 }
        awaitSyncIdle()
        assertTrue(manager.stub.requests.any { it.path == "api/proxy/offline/acct-counters" })
        // One error remains: the number and its gap were kept, so the Manager refuses again.
        assertEquals(1, model.offlineSyncErrorCount.value)

        // The errors' list is read again after the sync: its card comes back with the entry.
        awaitText("Разреши пропуск в номерацията")
        // Allowing the gap sends the invoice with its number unchanged. The Manager then holds
        // only the second invoice.
        rule.onNodeWithText("Разреши пропуск в номерацията").performScrollTo().performClick()
        awaitText("Изпратени операции: 1.")
        assertEquals(listOf(second), manager.stub.store.table("invoices").map { it.str("invoice_number") })
        assertEquals(0, model.offlineSyncErrorCount.value)
    }

    @Test
    fun aNetworkComingBackWhileASyncRunsStartsNoSecondOne() {
        // Stored before the launch, so MainActivity finds it when it starts.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("device_token", "t").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var activityModel: OrdersViewModel? = null
        // Uses the activity's own view model, not the test's field, so the sync started below runs
        // in the view model the activity holds.
        scenario.onActivity { activityModel = ViewModelProvider(it)[OrdersViewModel::class.java] }
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // A network with internet capability is registered with the shadow ConnectivityManager, so
        // callbacks can be fired with it.
        val network = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Robolectric calls no callbacks by itself, so the test fires onAvailable on each
        // registered callback.
        fun networkAvailable() = shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Reads of the items endpoint mark a catalogue refresh; counting them detects a second
        // sync.
        fun itemReads() = manager.stub.requests.count { it.path == "api/proxy/items" }

        // A full sync held at its download: the network comes back meanwhile.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The route blocks until release, or for at most 15 seconds, keeping the full sync in
        // progress. It then answers 503: the test only needs the sync to end, not to succeed.
        manager.stub.route("GET", "api/proxy/offline/sync-pack") {
            entered.countDown()
            release.await(15, TimeUnit.SECONDS)
            error(503, "зает")
        }
        activityModel!!.runOfflineFullSync(context, 1, 1) {}
        // The network is fired only once the route has been entered, so the first sync is surely
        // running.
        await { entered.count == 0L }
        networkAvailable()
        // Half a second for a second sync to start, the main looper run meanwhile.
        onWorker { delay(500) }
        // Zero items reads while the first sync is held, so no second sync started.
        assertEquals(0, itemReads())
        release.countDown()
        // The sync ends once its result has been handed over on the main thread.
        await { !activityModel!!.isOfflineSyncRunning }

        // Idle again: the next network brings the silent refresh of the catalogue.
        networkAvailable()
        // Exactly one items read: once the sync is idle, the network brings the refresh.
        await { itemReads() == 1 }
        scenario.close()
    }

    @Test
    fun theCatalogueInMemoryIsWrittenToTheOfflineCacheWhenTheAppStops() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Copies an item from the cache under a new id and name and makes it the only item in
        // memory. The cache can then hold it only if the in-memory list is written out.
        val item = OfflineMasterDataCache.readItems(context).first().copy(id = 88, name = "Минерална вода 0,5 л")
        scenario.onActivity { ViewModelProvider(it)[OrdersViewModel::class.java]._newOrderState.update { s -> s.copy(items = listOf(item)) } }

        // Moving the scenario to CREATED takes the activity through onStop. After that the cache
        // must hold only that item.
        scenario.moveToState(Lifecycle.State.CREATED)

        assertEquals(listOf(88 to "Минерална вода 0,5 л"), OfflineMasterDataCache.readItems(context).map { it.id to it.name })
        scenario.close()
    }

    @Test
    fun anOrderQueuedForLaterIsUploadedByTheScheduledWorker() {
        val orders = OfflineOrderRepository.get(context)
        val local = runBlocking {
            // Queues one order in the send-later store. The returned id is then asserted to be 1.
            orders.enqueue(
                listOf(
                    CreateOperationDTO(
                        operationType = 2, date = "2026-01-20", objectId = 1, partnerId = 2, operatorId = 1, userId = 1,
                        note = null, goodId = 2, qtty = 3.0, priceIn = 4.10, priceOut = 6.50, clientOpId = "w-1",
                    ),
                ),
            )
        }

        // The network the upload waits for comes up (Robolectric's connectivity calls back no one by itself).
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network internet and validated capabilities and fires
        // onCapabilitiesChanged on each registered callback.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        // The order is the send-later queue's first entry (id 1): marked sent once the worker is done.
        val queue = PendingOperationsStore.get(context)
        // Polls entry 1 until its status is SENT.
        await { queue.entryById(1)?.status == "SENT" }
        assertEquals(1, local)
        // After sending, serverDocumentNumber is set, and the Manager sale with that number
        // carries good 2.
        assertEquals(listOf(2), stubSale(queue.entryById(1)!!.serverDocumentNumber!!).map { it.int("good_id") })
    }

    @Test
    fun anOrderMarkedSentLeavesTheEntriesQueuedBesideItAsTheyWere() = runBlocking {
        val orders = OfflineOrderRepository.get(context)
        fun rows(type: Int) = listOf(
            CreateOperationDTO(
                operationType = type, date = "2026-01-20", objectId = 1, partnerId = 2, operatorId = 1, userId = 1,
                note = null, goodId = 2, qtty = 1.0, priceIn = 4.10, priceOut = 6.50, clientOpId = "m-$type",
            ),
        )
        // A type 2 entry, then a type 1 entry: ids 1 and 2 in queue order.
        orders.enqueue(rows(2))
        orders.enqueue(rows(1))
        // The sale (entry 1) is sent: the delivery queued after it stays a pending delivery.
        orders.markSent(1, 7)
        // Only entry 2 is still pending, and its operation type stays 1.
        assertEquals(listOf(2L to 1), PendingOperationsStore.get(context).pendingEntries().map { it.id to it.operationType })
    }
}
