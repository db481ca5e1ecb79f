/*
 * Orders outbox entities by ascending id, using compareValues.
 */
package com.lanlavo.fastpos.data.local.offline

class OutboxIdComparator : Comparator<OfflineOutboxEntity> {
    override fun compare(a: OfflineOutboxEntity, b: OfflineOutboxEntity): Int =
        compareValues(a.id, b.id)
}
