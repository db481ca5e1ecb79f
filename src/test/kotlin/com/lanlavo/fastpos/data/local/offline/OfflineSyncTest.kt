/*
 * Makes runFullSync take its fallback download by answering the sync-pack GET with 404. It then
 * checks what that download left behind: the cached items, the partners, a stock request, the next
 * offline sale number and a sync log marked full.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.testing.ManagerStubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.manager.error
import stubs.manager.int
import stubs.manager.str

/** The full sync's download against a Manager that has no sync pack. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {

    @get:Rule
    val manager = ManagerStubRule()

    private val repo get() = OfflineRepository.get(manager.context)

    @Test
    fun fullSyncFromAManagerWithoutTheSyncPackTakesTheLegacyDownload() = runBlocking {
        // route replaces the stub's answer for that method and path.
        manager.stub.route("GET", "api/proxy/offline/sync-pack") { error(404, "Not Found") }

        repo.runFullSync(objectId = 1, userId = 1)

        val items = OfflineMasterDataCache.readItems(manager.context)
        // Compared as sets of ids, so order and duplicates in either list do not matter.
        assertEquals(manager.stub.store.table("items").map { it.int("id") }.toSet(), items.map { it.id }.toSet())
        assertEquals(4, OfflineMasterDataCache.readPartners(manager.context).size)
        assertTrue(manager.stub.requests.any { it.path == "api/proxy/store" })
        // The stand-in's last sale is 43, so the next offline sale number is 44.
        assertEquals(44, repo.allocateClientAcct(2, 1))
        assertEquals("full", manager.stub.store.table("sync_logs").last().str("mode"))
    }
}
