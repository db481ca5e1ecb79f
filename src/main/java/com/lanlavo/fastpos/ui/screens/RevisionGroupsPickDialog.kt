/*
 * Shows goods groups as a collapsible, checkable tree and passes the set of ticked group ids to
 * onLoad. Groups are bucketed by parentCode into name-sorted child lists, and the roots are those
 * whose parentCode is the empty string. The dialog owns two snapshot state maps, one for checked
 * ids and one for expanded codes, and hands both to recursive RevisionGroupTreeNode calls. The
 * nodes toggle expansion in place but send checkbox changes back through a callback. That callback
 * ticks every group whose code starts with the node's trimmed code, and the master tri-state box
 * in the title is derived from the same checked map.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.data.model.GoodsGroupDTO

import java.text.Collator
import java.util.Locale

@Composable
fun RevisionGroupsPickDialog(
    groups: List<GoodsGroupDTO>,
    onDismiss: () -> Unit,
    onLoad: (Set<Int>) -> Unit,
) {
    val collator = remember {
        // PRIMARY strength compares base letters only, so case and accent differences are ignored.
        // Names that differ only in those ways compare equal and keep their input order under the
        // stable sortedWith.
        Collator.getInstance(Locale.forLanguageTag("bg-BG")).apply { strength = Collator.PRIMARY }
    }
    // Keyed by parentCode, while nodes look children up by group.code. A child appears under a
    // parent only when the two strings match exactly.
    val byParent = remember(groups, collator) {
        groups.groupBy { it.parentCode }.mapValues { (_, list) ->
            list.sortedWith { a, b -> collator.compare(a.name, b.name) }
        }
    }
    val rootGroups = remember(byParent, collator) {
        // A group whose parentCode is neither empty nor any group's code is never drawn. It is
        // still counted in allIds.
        byParent[""].orEmpty().sortedWith { a, b -> collator.compare(a.name, b.name) }
    }
    // An absent key counts as unchecked. Entries are set to true or false and are never removed.
    val checkedIds = remember { mutableStateMapOf<Int, Boolean>() }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    val allIds = remember(groups) { groups.map { it.id } }
    // The isNotEmpty guard makes an empty list show Off, because noneChecked is true for it. For
    // example, 3 groups with 2 checked gives Indeterminate.
    val allChecked = allIds.isNotEmpty() && allIds.all { checkedIds[it] == true }
    val noneChecked = allIds.none { checkedIds[it] == true }
    val masterState = when {
        allChecked -> ToggleableState.On
        noneChecked -> ToggleableState.Off
        else -> ToggleableState.Indeterminate
    }

    // This is a prefix match on code, not a walk of parentCode links, and it includes the parent
    // itself. For parent code "01", codes "01", "0105" and "01050" all match. Only the parent's
    // code is trimmed.
    fun descendantIds(parent: GoodsGroupDTO): Set<Int> =
        groups.filter { it.code.startsWith(parent.code.trim()) }.map { it.id }.toSet()


    // Every matching id is written, including those in collapsed subtrees that are not on screen.
    fun setBranchChecked(parent: GoodsGroupDTO, value: Boolean) {
        descendantIds(parent).forEach { checkedIds[it] = value }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // If every group is checked, a click clears them all; from None or Indeterminate,
                // it checks them all.
                TriStateCheckbox(
                    state = masterState,
                    onClick = {
                        val next = !allChecked
                        allIds.forEach { id -> checkedIds[id] = next }
                    },
                )
                Text(
                    text = "Зареди от групи",
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // The same callback is passed down to every depth, so any node's checkbox updates
                // the shared checkedIds map through setBranchChecked.
                rootGroups.forEach { root ->
                    val onBranchCheck: (GoodsGroupDTO, Boolean) -> Unit = remember(groups) {
                        { group, value -> setBranchChecked(group, value) }
                    }
                    RevisionGroupTreeNode(
                        group = root,
                        depth = 0,
                        byParent = byParent,
                        checked = checkedIds,
                        expanded = expanded,
                        onBranchCheck = onBranchCheck,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val selected = checkedIds.filterValues { it }.keys.toSet()
                onLoad(selected)
            }) {
                Text("Зареди")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отказ") }
        },
    )
}

/**
 * Draws one group row and, when the group is expanded, draws its children below a vertical line by
 * recursing with depth + 1. The recursion stops at groups that have no entry in byParent.
 */
@Composable
private fun RevisionGroupTreeNode(
    group: GoodsGroupDTO,
    depth: Int,
    byParent: Map<String, List<GoodsGroupDTO>>,
    checked: Map<Int, Boolean>,
    expanded: MutableMap<String, Boolean>,
    onBranchCheck: (GoodsGroupDTO, Boolean) -> Unit,
) {
    val children = byParent[group.code].orEmpty()
    // Nodes start collapsed because a missing key reads as false.
    val isExpanded = expanded[group.code] == true
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    // The per-level indent adds to the offset of the enclosing children Row. For example, a
    // depth-1 child sits at 12 + 1 + 10 from the parent's column, plus its own 14, which is 37dp.
    val indent = (depth * 14).dp
    /** Отстъп на вертикалната линия спрямо отстъпа на родителя */
    val treeLeft = 12.dp
    val treeLineW = 1.dp
    val childGap = 10.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indent, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 40dp slot keeps checkboxes aligned whether or not the group has an expand
        // button.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (children.isNotEmpty()) {
                IconButton(
                    onClick = { expanded[group.code] = !isExpanded },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = if (isExpanded) {
                            Icons.Filled.Remove
                        } else {
                            Icons.Filled.Add
                        },
                        contentDescription = if (isExpanded) {
                            "Сключи подгрупите"
                        } else {
                            "Разгъни подгрупите"
                        },
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // Reflects only this group's own entry and is not derived from its children. A change
        // ticks or clears the whole prefix branch through onBranchCheck.
        Checkbox(
            checked = checked[group.id] == true,
            onCheckedChange = { onBranchCheck(group, it) },
        )
        Text(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            text = group.name,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    if (children.isNotEmpty() && isExpanded) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = indent + treeLeft,
                )
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .width(treeLineW)
                    .fillMaxHeight()
                    .background(lineColor),
            )
            Spacer(Modifier.width(childGap))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                children.forEach { child ->
                    RevisionGroupTreeNode(
                        group = child,
                        depth = depth + 1,
                        byParent = byParent,
                        checked = checked,
                        expanded = expanded,
                        onBranchCheck = onBranchCheck,
                    )
                }
            }
        }
    }
}
