/*
 * Flips an item's favorite state in the local offline repository and returns the partner markers
 * snapshot it gives back.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

internal suspend fun toggleLocalFavorite(
    ctx: Context,
    dto: com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO,
    currentlyFavorite: Boolean,
): com.lanlavo.fastpos.data.local.offline.OfflinePartnerMarkersCache.Snapshot {
    // Inverts the current state, so true becomes false.
    val desired = !currentlyFavorite
    return com.lanlavo.fastpos.data.local.offline.OfflineRepository.get(ctx)
        .toggleLocalFavoriteItem(dto, desired)
}
