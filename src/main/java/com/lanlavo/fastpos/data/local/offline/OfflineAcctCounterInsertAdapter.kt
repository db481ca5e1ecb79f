/*
 * Binds an OfflineAcctCounterEntity to an insert statement, writing its three columns in declared
 * order.
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class OfflineAcctCounterInsertAdapter : EntityInsertAdapter<OfflineAcctCounterEntity>() {
  /**
   * Because operationType and objectId form the primary key, REPLACE overwrites the existing
   * counter for that pair instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `offline_acct_counter` (`operationType`,`objectId`,`nextAcct`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OfflineAcctCounterEntity) {
    statement.bindLong(1, entity.operationType.toLong())
    statement.bindLong(2, entity.objectId.toLong())
    statement.bindLong(3, entity.nextAcct.toLong())
  }
}
