/*
 * Compares the selected-row count with the stored previous count and scrolls only when quick scan
 * is on and rows were added. Every path writes the current count back, so the next call compares
 * against it.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState

/**
 * Új sor jelent meg: POS-ban a kosár utolsó sorára, egyébként a bal lista aljára görget.
 */
internal suspend fun scrollToLatestRevisionRow(
    quickScanEnabled: Boolean,
    isPosDoc: Boolean,
    leftListState: LazyListState,
    state: State<NewOrderUiState>,
    previousRevisionRowsCount: MutableState<Int>,
    posCartListState: LazyListState
) {
    val currentCount = state.value.selectedRows.size
    // For example, going from 3 to 4 rows scrolls, while a drop from 4 to 3 or an unchanged count
    // only updates the stored value.
    val shouldAutoScrollToEnd = quickScanEnabled && currentCount > previousRevisionRowsCount.value && currentCount > 0
    if (!shouldAutoScrollToEnd) {
        previousRevisionRowsCount.value = currentCount
        return
    }
    if (!isPosDoc) {
        // Uses the left list's laid-out item count rather than the row count, and skips scrolling
        // when it is zero.
        val leftTotal = leftListState.layoutInfo.totalItemsCount
        if (leftTotal > 0) leftListState.animateScrollToItem(leftTotal - 1)
        previousRevisionRowsCount.value = currentCount
        return
    }
    val targetIndex = (currentCount - 1).coerceAtLeast(0)
    // After an 80 ms wait, the cart scroll runs inside runCatching so that a failure still stores
    // the count.
    kotlinx.coroutines.delay(80L)
    runCatching { posCartListState.animateScrollToItem(targetIndex) }
    previousRevisionRowsCount.value = currentCount
}
