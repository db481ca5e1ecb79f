/*
 * Looks up items by barcode, trying the injected in-memory lookup first and asking the server only
 * when that finds nothing. Results go to onResult, and blank input, a failed response, a null body
 * or an exception all give an empty list.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.util.GoodsVisibilityFilter
import kotlinx.coroutines.flow.StateFlow

internal suspend fun findItemsByBarcodeSuspend(
    barcode: String,
    onResult: (List<ItemDTO>) -> Unit,

    api: MicroinvestApiService,
    _newOrderState: StateFlow<NewOrderUiState>,
    findItemsInMemoryByBarcode: (String) -> List<ItemDTO>,
) {
    try {
        // Removes every CR and LF, then trims, so " 590\r\n" becomes "590".
        val code = barcode.replace("\r", "").replace("\n", "").trim()
        if (code.isEmpty()) {
            onResult(emptyList())
            return
        }
        // 1) Local in-memory match first.
        val local = findItemsInMemoryByBarcode(code)
        if (local.isNotEmpty()) {
            onResult(local)
            return
        }
        // 2) Server-side search by barcode.
        val response = api.getItems(barcode = code)
        // Hidden groups are filtered only from server results here; local matches above return
        // unchecked.
        val hiddenGroupIds = GoodsVisibilityFilter.hiddenGoodsGroupIds(_newOrderState.value.itemGroups)
        val list = if (response.isSuccessful) {
            response.body()
                ?.filter { !it.deleted }
                ?.distinctBy { it.id }
                ?.filterNot { item ->
                    item.groupId != null && item.groupId in hiddenGroupIds
                }
                ?: emptyList()
        } else {
            emptyList()
        }
        onResult(list)
    } catch (_: Exception) {
        onResult(emptyList())
    }
}
