/*
 * Shows a modal options dialog for a list of lines, with scroll-to-top and scroll-to-bottom
 * buttons, a summarize button and optional note, discount, clear-all and remove-zero-quantity
 * actions. Every action button first calls its own callback and then onDismiss, so the caller only
 * has to stop composing the dialog inside onDismiss. Each optional action is drawn only when its
 * callback is non-null, while separate Boolean flags decide whether it is enabled and, for note
 * and discount, whether it is highlighted. The dialog holds no state of its own; all flags come
 * from the caller on each recomposition.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Visibility is controlled by whether the caller composes this function at all. Every optional
 * flag defaults to false, so passing only a callback such as onClearAll shows that button disabled
 * until its flag is also set to true.
 */
@Composable
fun RevisionOptionsOverlay(
    onDismiss: () -> Unit,
    onScrollToTop: () -> Unit,
    onScrollToBottom: () -> Unit,
    onSummarize: () -> Unit,
    summarizeEnabled: Boolean,
    onClearAll: (() -> Unit)? = null,
    clearAllEnabled: Boolean = false,
    onRemoveZeroQty: (() -> Unit)? = null,
    removeZeroQtyEnabled: Boolean = false,
    onNote: (() -> Unit)? = null,
    noteEnabled: Boolean = false,
    noteActive: Boolean = false,
    onDiscount: (() -> Unit)? = null,
    discountEnabled: Boolean = false,
    discountActive: Boolean = false
) {
    // Turning off usePlatformDefaultWidth lets the Surface's own fillMaxWidth fraction decide the
    // width instead of the platform's fixed dialog width. onDismissRequest runs on back press or
    // an outside tap, the same path the cancel button uses.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The padding comes after fillMaxWidth, so it insets the drawn card. In a 400dp-wide
        // window the slot is 352dp (0.88 × 400), and the visible rounded card is 336dp after 8dp
        // on each side.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp
        ) {
            // spacedBy(12.dp) adds gaps only between children that are actually emitted. Omitted
            // optional sections therefore leave no empty space.
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Опции",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )

                // ── navigation (circle buttons) ───────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The scroll callback runs before onDismiss, so the scroll request is issued
                    // while the dialog is still composed. The dialog then closes.
                    FilledTonalIconButton(
                        onClick = { onScrollToTop(); onDismiss() },
                        modifier = Modifier.size(52.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) { Icon(Icons.Default.KeyboardArrowUp, null) }

                    // This is the only gap between the two centered 52dp buttons, giving a
                    // 128dp-wide cluster (52 + 24 + 52).
                    Spacer(Modifier.width(24.dp))

                    FilledTonalIconButton(
                        onClick = { onScrollToBottom(); onDismiss() },
                        modifier = Modifier.size(52.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) { Icon(Icons.Default.KeyboardArrowDown, null) }
                }
                // The caption sits below the navigation row and is always shown, regardless of
                // which optional actions are present.
                Text(
                    "Навигация в списъка с редовете",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                // ── note + discount ───────────────────────────────────────────
                if (onNote != null || onDiscount != null) {
                    // Both buttons carry weight(1f). When both are present, each takes half of the
                    // row width left after the 8dp gap. When only one is present, it fills the
                    // whole row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (onNote != null) {
                            // When noteEnabled is false, the button still shows but is greyed and
                            // ignores clicks.
                            OutlinedButton(
                                onClick = { onNote(); onDismiss() },
                                modifier = Modifier.weight(1f).height(44.dp),
                                enabled = noteEnabled
                            ) {
                                // When noteActive is true, the icon and label are forced to the
                                // primary color, and the label is bolded in the next lines.
                                // Otherwise they inherit LocalContentColor, which follows the
                                // button's enabled or disabled content color.
                                Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp),
                                    tint = if (noteActive) MaterialTheme.colorScheme.primary
                                           else LocalContentColor.current)
                                Spacer(Modifier.width(6.dp))
                                Text("Забележка",
                                    color = if (noteActive) MaterialTheme.colorScheme.primary
                                            else LocalContentColor.current,
                                    fontWeight = if (noteActive) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                        // This mirrors the note button, with discountEnabled gating clicks and
                        // discountActive choosing the primary color and bold label.
                        if (onDiscount != null) {
                            OutlinedButton(
                                onClick = { onDiscount(); onDismiss() },
                                modifier = Modifier.weight(1f).height(44.dp),
                                enabled = discountEnabled
                            ) {
                                Icon(Icons.Default.Percent, null, modifier = Modifier.size(18.dp),
                                    tint = if (discountActive) MaterialTheme.colorScheme.primary
                                           else LocalContentColor.current)
                                Spacer(Modifier.width(6.dp))
                                Text("Отстъпка",
                                    color = if (discountActive) MaterialTheme.colorScheme.primary
                                            else LocalContentColor.current,
                                    fontWeight = if (discountActive) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                // ── summarize ─────────────────────────────────────────────────
                FilledTonalButton(
                    onClick = { onSummarize(); onDismiss() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = summarizeEnabled
                ) { Text("Обобщи") }

                // ── clear all ──────────────────────────────────────────────────
                if (onClearAll != null) {
                    // This button is shown only when onClearAll is given. It stays disabled unless
                    // clearAllEnabled is also true.
                    FilledTonalButton(
                        onClick = { onClearAll(); onDismiss() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = clearAllEnabled
                    ) { Text("Изчисти всичко") }
                }

                // ── remove all with zero qty ───────────────────────────────────
                if (onRemoveZeroQty != null) {
                    // This button is shown only when onRemoveZeroQty is given, and it is clickable
                    // only when removeZeroQtyEnabled is true. Like the other actions, it closes
                    // the dialog after running the callback.
                    FilledTonalButton(
                        onClick = { onRemoveZeroQty(); onDismiss() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = removeZeroQtyEnabled
                    ) { Text("Премахни редовете с нулево количество") }
                }

                // ── cancel ────────────────────────────────────────────────────
                TextButton(onClick = onDismiss) { Text("Отказ") }
            }
        }
    }
}
