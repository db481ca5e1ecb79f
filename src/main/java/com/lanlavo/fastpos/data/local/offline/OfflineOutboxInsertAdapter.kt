/*
 * Binds an OfflineOutboxEntity to an insert statement with all nine columns. The two nullable
 * columns are bound as SQL NULL when they are absent.
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class OfflineOutboxInsertAdapter : EntityInsertAdapter<OfflineOutboxEntity>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new row id. ABORT makes a clash
   * with an existing id fail instead of overwriting that row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `offline_outbox` (`id`,`kind`,`operationType`,`clientAcct`,`payloadJson`,`status`,`createdAtEpochMs`,`lastError`,`serverAcct`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OfflineOutboxEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.kind)
    statement.bindLong(3, entity.operationType.toLong())
    statement.bindLong(4, entity.clientAcct.toLong())
    statement.bindText(5, entity.payloadJson)
    statement.bindText(6, entity.status)
    statement.bindLong(7, entity.createdAtEpochMs)
    // The nullable fields are copied to locals so each one is read once for both the null check
    // and the bind.
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLastError)
    }
    val _tmpServerAcct: Int? = entity.serverAcct
    if (_tmpServerAcct == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpServerAcct.toLong())
    }
  }
}
