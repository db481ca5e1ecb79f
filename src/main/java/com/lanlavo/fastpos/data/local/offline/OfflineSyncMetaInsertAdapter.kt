/*
 * Binds an OfflineSyncMetaEntity to an insert statement, writing timestamps, generation, object id
 * and two JSON text columns.
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class OfflineSyncMetaInsertAdapter : EntityInsertAdapter<OfflineSyncMetaEntity>() {
  /**
   * REPLACE overwrites the row with the same id, which is how the single metadata row is updated
   * in place.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `offline_sync_meta` (`id`,`lastDownloadAtEpochMs`,`lastUploadAtEpochMs`,`dataGeneration`,`objectId`,`deliveryRequestsJson`,`customerOrdersJson`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OfflineSyncMetaEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.lastDownloadAtEpochMs)
    statement.bindLong(3, entity.lastUploadAtEpochMs)
    statement.bindLong(4, entity.dataGeneration.toLong())
    statement.bindLong(5, entity.objectId.toLong())
    statement.bindText(6, entity.deliveryRequestsJson)
    statement.bindText(7, entity.customerOrdersJson)
  }
}
