/*
 * Animates the active list to its first item: the left list for non-POS documents, the POS cart
 * otherwise.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListsToTop(
    isPosDoc: Boolean,
    leftListState: LazyListState,
    posCartListState: LazyListState
) {
    if (!isPosDoc) {
        leftListState.animateScrollToItem(0)
        return
    }

    // Errors from the cart scroll are caught and ignored.
    try {
        posCartListState.animateScrollToItem(0)
    } catch (_: Throwable) {
    }
}
