/*
 * Animates the active list to its last item: the left list for non-POS documents, the POS cart
 * otherwise.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListsToEnd(
    isPosDoc: Boolean,
    leftListState: LazyListState,
    posCartListState: LazyListState
) {
    if (!isPosDoc) {
        // For an empty list the count is 0, so 0 - 1 gives -1, which is raised to 0.
        val lastIndex = (leftListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        leftListState.animateScrollToItem(lastIndex)
        return
    }

    val lastIndex = (posCartListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    // Any error from the cart scroll is caught and ignored, but the left-list scroll has no such
    // guard.
    try {
        posCartListState.animateScrollToItem(lastIndex)
    } catch (_: Throwable) {
    }
}
