package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.testing.ManagerStubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.manager.dbl
import stubs.manager.int
import stubs.manager.str

/** The offline outbox against the Manager stand-in: full sync, a queued sale's upload, a refused upload. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {

    @get:Rule
    val manager = ManagerStubRule()

    private val repo get() = OfflineRepository.get(manager.context)

    private fun saleRow(goodId: Int, qtty: Double) = CreateOperationDTO(
        operationType = 2, date = "2026-01-20", objectId = 1, partnerId = 2, operatorId = 1, userId = 1,
        note = null, goodId = goodId, qtty = qtty, priceIn = 1.30, priceOut = 2.20, clientOpId = "t-$goodId-$qtty",
    )

    private fun stubLines(type: Int, number: Int) =
        manager.stub.store.table("operations").filter { it.int("operation_type") == type && it.int("document_number") == number }

    @Test
    fun fullSyncFillsTheLocalMasterCacheAndCounters() = runBlocking {
        repo.runFullSync(objectId = 1, userId = 1)

        val items = OfflineMasterDataCache.readItems(manager.context)
        assertEquals(manager.stub.store.table("items").map { it.int("id") }.toSet(), items.map { it.id }.toSet())
        assertEquals("Домати", items.single { it.id == 5 }.name)
        assertEquals(4, OfflineMasterDataCache.readPartners(manager.context).size)
        // The stand-in's last sale is 43, so the next offline sale number is 44.
        assertEquals(44, repo.allocateClientAcct(2, 1))
        assertEquals("full", manager.stub.store.table("sync_logs").last().str("mode"))
    }

    @Test
    fun queuedSaleUploadsUnderItsNumberAndLeavesTheOutbox() = runBlocking {
        repo.runFullSync(objectId = 1, userId = 1)
        val local = repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow(3, 2.0)))
        assertEquals(1, repo.pendingCount())

        val result = repo.runUploadOnly(userId = 1)

        assertEquals(1, result.uploaded)
        val lines = stubLines(2, local)
        assertEquals(listOf(3), lines.map { it.int("good_id") })
        assertEquals(23.0, manager.stub.store.table("store").single { it.int("object_id") == 1 && it.int("good_id") == 3 }.dbl("qtty"), 1e-9)
        assertEquals(0, repo.pendingCount())
        assertTrue(repo.pendingCountsByKind() == OfflinePendingCounts.ZERO)
        assertEquals("upload", manager.stub.store.table("sync_logs").last().str("mode"))
    }

    @Test
    fun refusedUploadStaysAsErrorWithTheServerMessageAndRetrySendsItAgain() = runBlocking {
        repo.runFullSync(objectId = 1, userId = 1)
        val local = repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow(3, 40.0)))

        val refused = repo.uploadPending()

        assertEquals(0, refused.uploaded)
        val error = repo.loadOutboxErrorItems().single()
        assertTrue(error.technicalDetail, error.technicalDetail.contains("Недостатъчна наличност"))
        assertEquals("Няма достатъчна наличност в Microinvest за този ред.", error.summary)
        assertTrue(stubLines(2, local).isEmpty())

        // Stock arrives at the Manager; the retried sale goes through.
        manager.stub.store.table("store").single { it.int("object_id") == 1 && it.int("good_id") == 3 }
            .addProperty("qtty", 100.0)
        repo.retryOutboxError(error.id)
        val retried = repo.uploadPending()

        assertEquals(1, retried.uploaded)
        assertEquals(0, repo.outboxErrorCount())
        assertEquals(40.0, stubLines(2, local).single().dbl("qtty"), 1e-9)
    }
}
