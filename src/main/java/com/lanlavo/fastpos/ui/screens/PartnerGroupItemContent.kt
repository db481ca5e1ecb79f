/*
 * Draws one row of a lazy, indented tree of partner groups, taking the (group, depth) pair stored
 * at a list index. The row has an expand toggle only when the group has child groups, a label
 * button that selects the group, and a badge with the partner count for the group and its
 * descendants. Expansion and selection live in MutableState holders passed in, and these are
 * handed to the toggle and select handlers.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

/**
 * childrenByParent maps a parent code to its direct child groups; partnerGroups and partners are
 * full lists that are scanned again each time a row composes.
 */
class PartnerGroupItemContent(
    private val items: List<*>,
    private val childrenByParent: Map<String?, List<PartnersGroupDTO>>,
    private val partnerGroups: List<PartnersGroupDTO>,
    private val partners: List<PartnerDTO>,
    private val expandedCodesDelegate: MutableState<Set<String?>>,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupIdDelegate: MutableState<Int?>,
    private val showGroupTreeDialogDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val entry = items[index] as Pair<PartnersGroupDTO, Int>
        val group = entry.first
        val level = entry.second
        // A group code with no entry in the map counts as a leaf.
        val hasChildren = (childrenByParent[group.code].orEmpty()).isNotEmpty()
        val isExpanded = expandedCodesDelegate.value.contains(group.code)
        // Partners in this group and in every group whose code starts with this group's code
        val total = (partnerGroups.filter { it.code.startsWith(group.code) }.map { it.id }.toSet()).let { ids ->
            partners.count { it.groupId in ids }
        }
        // Indent grows 14 dp per depth level, so a level-2 group starts 28 dp in.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = (level * 14).dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasChildren) {
                IconButton(
                    modifier = Modifier.size(26.dp),
                    onClick = remember(expandedCodesDelegate, isExpanded, group) {
                        PartnerGroupToggleExpand(isExpanded, group, expandedCodesDelegate)
                    },
                    content = { PartnerGroupExpandIcon(isExpanded) }
                )
            } else {
                // Same 26 dp width as the toggle, so leaf labels line up with their expandable
                // siblings.
                Spacer(modifier = Modifier.width(26.dp))
            }
            TextButton(
                modifier = Modifier.weight(1f),
                onClick = remember(group, onSearchChange, onPartnerGroupFilterChange) {
                    PartnerGroupSelect(
                        group = group,
                        onSearchChange = onSearchChange,
                        onPartnerGroupFilterChange = onPartnerGroupFilterChange,
                        focusRequester = focusRequester,
                        selectedGroupIdDelegate = selectedGroupIdDelegate,
                        showGroupTreeDialogDelegate = showGroupTreeDialogDelegate
                    )
                },
                content = { PartnerGroupLabel(group, selectedGroupIdDelegate) }
            )
            // The total matches codes by plain string prefix, so group "1" also counts partners in
            // groups "10" and "12", even where those are not its children.
            Badge(content = { PartnerGroupBadge(total) })
        }
    }
}
