/*
 * Resolves a typed code to items in two stages. An exact match in the in-memory catalog wins, with
 * items in hidden groups removed. Otherwise the normalized code and the same onResult go to the
 * barcode lookup. Blank input or an exception gives an empty list.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.util.GoodsVisibilityFilter
import kotlinx.coroutines.flow.StateFlow

internal suspend fun findItemsByCodeSuspend(
    code: String,
    onResult: (List<ItemDTO>) -> Unit,

    _newOrderState: StateFlow<NewOrderUiState>,
    itemMatchesExactCode: (ItemDTO, String) -> Boolean,
    findItemsByBarcode: (String, (List<ItemDTO>) -> Unit) -> Unit,
) {
    try {
        // Same normalization as the barcode lookup, so both stages see identical text.
        val normalizedCode = code.replace("\r", "").replace("\n", "").trim()
        if (normalizedCode.isEmpty()) {
            onResult(emptyList())
            return
        }
        // Exact code match in the in-memory catalog first.
        val state = _newOrderState.value
        val hiddenGroupIds = GoodsVisibilityFilter.hiddenGoodsGroupIds(state.itemGroups)
        // distinctBy keeps the first item per id, so a duplicated catalog entry appears once.
        val exactInMemory = state.items.asSequence()
            .filter { item -> itemMatchesExactCode(item, normalizedCode) }
            .distinctBy { it.id }
            .filter { item ->
                item.groupId == null || item.groupId !in hiddenGroupIds
            }
            .toList()
        if (exactInMemory.isNotEmpty()) {
            onResult(exactInMemory)
            return
        }
        // Delegate to shared lookup logic for local fallback and server search.
        findItemsByBarcode(normalizedCode, onResult)
    } catch (_: Exception) {
        onResult(emptyList())
    }
}
