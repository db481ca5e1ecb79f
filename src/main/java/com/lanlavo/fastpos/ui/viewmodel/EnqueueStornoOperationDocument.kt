/*
 * Queues a storno operation document through the offline repository obtained from the context.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

/**
 * Passes every argument through unchanged and returns whatever Int the repository reports.
 */
internal suspend fun enqueueStornoOperationDocument(
    ctx: Context,
    kind: com.lanlavo.fastpos.data.model.OfflineOutboxKind,
    opType: Int,
    objectId: Int,
    rows: List<com.lanlavo.fastpos.data.model.CreateOperationDTO>,
): Int = com.lanlavo.fastpos.data.local.offline.OfflineRepository.get(ctx).enqueueOperationDocument(
    kind,
    opType,
    objectId,
    rows,
)
