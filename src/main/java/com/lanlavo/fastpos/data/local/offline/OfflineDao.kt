/*
 * Room data access for the offline outbox, the single sync-metadata row and the account counters.
 * Outbox rows move between statuses by id: they are inserted, then marked SENT with a server
 * account or marked ERROR with a message, and may be set back to PENDING. Both PENDING and ERROR
 * rows are treated as still to send by the ordered, per-kind and grouped queries. Counter rows are
 * read and advanced one key at a time, or swapped out as a whole set.
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface OfflineDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertOutbox(entry: OfflineOutboxEntity): Long

    /**
     * Ascending id keeps rows in insertion order, so failed rows are replayed in their original
     * place in the sequence.
     */
    @Query("SELECT * FROM offline_outbox WHERE status IN ('PENDING', 'ERROR') ORDER BY id ASC")
    suspend fun pendingOutboxOrdered(): List<OfflineOutboxEntity>

    @Query("SELECT * FROM offline_outbox WHERE status = 'ERROR' ORDER BY id DESC")
    suspend fun outboxErrors(): List<OfflineOutboxEntity>

    @Query("SELECT * FROM offline_outbox WHERE id = :id")
    suspend fun getOutboxEntry(id: Long): OfflineOutboxEntity?

    @Query("UPDATE offline_outbox SET status = 'SENT', serverAcct = :serverAcct, lastError = NULL WHERE id = :id")
    suspend fun markOutboxSent(id: Long, serverAcct: Int)

    /**
     * The previous lastError is overwritten by the new message, and serverAcct is left as it was.
     */
    @Query("UPDATE offline_outbox SET status = 'ERROR', lastError = :error WHERE id = :id")
    suspend fun markOutboxError(id: Long, error: String)

    /**
     * lastError is not cleared here; only markOutboxSent clears it.
     */
    @Query("UPDATE offline_outbox SET status = 'PENDING' WHERE id = :id")
    suspend fun retryOutboxEntry(id: Long)

    @Query("UPDATE offline_outbox SET payloadJson = :payloadJson WHERE id = :id")
    suspend fun updateOutboxPayload(id: Long, payloadJson: String)

    /**
     * Rewrites the client account and the payload in one statement, so the two cannot drift apart.
     */
    @Query("UPDATE offline_outbox SET clientAcct = :clientAcct, payloadJson = :payloadJson WHERE id = :id")
    suspend fun updateOutboxClientAcctAndPayload(id: Long, clientAcct: Int, payloadJson: String)

    @Query("DELETE FROM offline_outbox WHERE id = :id")
    suspend fun deleteOutboxEntry(id: Long)

    /**
     * Only rows already marked SENT are removed; PENDING and ERROR rows stay queued.
     */
    @Query("DELETE FROM offline_outbox WHERE status = 'SENT'")
    suspend fun deleteSentOutbox()

    @Query("SELECT COUNT(*) FROM offline_outbox WHERE status = 'PENDING'")
    suspend fun pendingOutboxCount(): Int

    @Query("SELECT COUNT(*) FROM offline_outbox WHERE status = 'ERROR'")
    suspend fun outboxErrorCount(): Int

    /**
     * The count counts ERROR rows as well as PENDING ones, even though the column is named
     * pendingCount; the largest groups come first.
     */
    @Query(
        "SELECT kind, COUNT(*) AS pendingCount FROM offline_outbox WHERE status IN ('PENDING', 'ERROR') GROUP BY kind ORDER BY pendingCount DESC",
    )
    suspend fun pendingCountsByKindRaw(): List<OutboxKindCountRow>

    @Query("SELECT * FROM offline_outbox WHERE status IN ('PENDING', 'ERROR') AND kind IN (:kinds) ORDER BY id ASC")
    suspend fun outboxByKinds(kinds: List<String>): List<OfflineOutboxEntity>

    /**
     * Sync metadata lives in a single row with id 1; this returns null until upsertSyncMeta first
     * writes that row.
     */
    @Query("SELECT * FROM offline_sync_meta WHERE id = 1")
    suspend fun getSyncMeta(): OfflineSyncMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncMeta(meta: OfflineSyncMetaEntity)

    @Query("SELECT * FROM offline_acct_counter WHERE operationType = :operationType AND objectId = :objectId")
    suspend fun getAcctCounter(operationType: Int, objectId: Int): OfflineAcctCounterEntity?

    @Query("UPDATE offline_acct_counter SET nextAcct = :nextAcct WHERE operationType = :operationType AND objectId = :objectId")
    suspend fun updateAcctNext(operationType: Int, objectId: Int, nextAcct: Int)

    /**
     * REPLACE overwrites rows that already exist for the same operationType and objectId pair.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAcctCounters(rows: List<OfflineAcctCounterEntity>)

    @Query("DELETE FROM offline_acct_counter")
    suspend fun clearAcctCounters()

    /**
     * The clear and the insert run in one transaction, so readers never see a half-replaced set.
     * An empty list leaves the table empty.
     */
    @Transaction
    suspend fun replaceAcctCounters(rows: List<OfflineAcctCounterEntity>) {
        clearAcctCounters()
        if (rows.isEmpty()) return
        upsertAcctCounters(rows)
    }
}
