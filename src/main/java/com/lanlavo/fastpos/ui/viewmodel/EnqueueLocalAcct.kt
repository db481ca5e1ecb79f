/*
 * Queues a document's operation rows in this context's offline repository, under the given outbox
 * kind, operation type and object id, returning the repository's Int result.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind

internal suspend fun enqueueLocalAcct(
    ctx: Context,
    kind: OfflineOutboxKind,
    opType: Int,
    objectId: Int,
    rows: List<CreateOperationDTO>,
): Int = OfflineRepository.get(ctx).enqueueOperationDocument(kind, opType, objectId, rows)
