package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO

/**
 * Групи товарів зі знаком `/0/` у [GoodsGroupDTO.name] (крім групи з кодом "-1") вважаємо прихованими.
 * Ознаку перевіряємо лише в назві групи.
 * Приховуються також усі групи, код яких починається з коду такої групи, разом з їхніми товарами.
 */
object GoodsVisibilityFilter {
    const val HIDDEN_GOODS_GROUP_MARKER = "/0/"

    fun hiddenGoodsGroupIds(groups: List<GoodsGroupDTO>): Set<Int> {
        // Group "-1" is never hidden, even when its name carries the marker.
        val roots = groups.filter { it.code != "-1" && it.name.contains(HIDDEN_GOODS_GROUP_MARKER) }
        if (roots.isEmpty()) return emptySet()
        val rootCodes = roots.map { it.code }
        // Matching is by plain code prefix, so root "12" also hides "120" and "1234", not only
        // child codes; the roots themselves match too.
        return groups.asSequence()
            .filter { g -> g.code != "-1" && rootCodes.any { root -> g.code.startsWith(root) } }
            .map { it.id }
            .toSet()
    }

    fun filterItemsAndGroups(
        items: List<ItemDTO>,
        itemGroups: List<GoodsGroupDTO>,
    ): Pair<List<ItemDTO>, List<GoodsGroupDTO>> {
        val hiddenIds = hiddenGoodsGroupIds(itemGroups)
        if (hiddenIds.isEmpty()) return items to itemGroups
        val visibleGroups = itemGroups.filter { it.id !in hiddenIds }
        // Items with a null groupId always stay visible.
        return items.filter { it.groupId?.let { gid -> gid in hiddenIds } != true } to
            visibleGroups
    }
}
