/*
 * Draws one row of a user-picking list: a radio button, the user's name and an optional code or
 * current-user line, then a divider. Tapping the row or the radio writes the user's id into the
 * shared dialog state, and each row recomputes its selection from that state. Taps do nothing
 * while the state reports applying.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.data.model.UserForObjectDTO

@Composable
private fun LazyItemScope.SelectUserItemContent(
    items: List<UserForObjectDTO>,
    state: SwitchUserDialogState,
    currentUserId: Int,
    index: Int,
) {
    // The index comes from the lazy list and must lie within items, or the lookup throws.
    val pick = items[index]
    // Selection is by id, so rows that share an id show as selected together.
    val isSelected = state.selectedId == pick.id
    // Being the current user only changes styling and the subtitle. It is independent of
    // selection.
    val isCurrent = pick.id == currentUserId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !state.applying) {
                state.selectedId = pick.id
            }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio has its own click handler, so it checks applying separately.
        RadioButton(selected = isSelected, onClick = {
            if (!state.applying) {
                state.selectedId = pick.id
            }
        })
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name falls back to a label with the id; for example, id 7 gives "Потребител
            // 7".
            val title =
                if (pick.name.isBlank()) {
                    "Потребител ${pick.id}"
                } else {
                    pick.name
                }
            Text(
                text = title,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Code "A1" plus current gives "Код A1 · текущ". A blank code plus current gives just
            // "текущ". Neither case gives an empty string.
            val sub =
                buildString {
                    if (pick.code.isNotBlank()) {
                        append("Код ${pick.code}")
                    }
                    if (isCurrent) {
                        // The separator is added only when a code was already appended.
                        if (isNotEmpty()) {
                            append(" · ")
                        }
                        append("текущ")
                    }
                }
            // An empty subtitle is skipped, so those rows have a single line.
            if (sub.isNotEmpty()) {
                Text(
                    text = sub,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The divider sits outside the Row, so it is drawn under every item, the last one included.
    HorizontalDivider()
}
