/*
 * Moves one level deeper into the goods groups: it appends the group to the stack, resets the
 * search text to empty and clears the selected item.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO

internal class GroupDrillDownAction(
    private val group: GoodsGroupDTO,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val forcedSearchQuery: String,
    private val onForcedSearchQueryChange: (String) -> Unit,
    private val searchQuery: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>
) : () -> Unit {
    override fun invoke() {
        // A new list is assigned rather than mutated so that observers of the state see the
        // change; duplicates are not checked, so two calls push the group twice.
        groupStack.value = groupStack.value + group
        setSearchQuery(forcedSearchQuery, onForcedSearchQueryChange, searchQuery, "")
        selectedItem.value = null
    }
}
