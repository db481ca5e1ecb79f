/*
 * An on-screen cash-register keypad for typing a decimal amount as a string. It keeps no state of
 * its own: each key builds a new string from the current value and passes it to onValueChange, so
 * the caller must store that string and pass it back as value. Digit keys sit in three rows, with
 * 0, the decimal point and a backspace key on the bottom row. The local helpers hold the editing
 * rules, and the remembered click lambdas are keyed so they always read the latest value.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Компактен цифров екран в стил касов апарат — работи от екрана, без клавиатура. */
@Composable
fun PosNumericKeypad(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Concatenates onto the value from this composition, e.g. "12" plus "5" gives "125"; there is
    // no length or leading-zero limit, and a disabled keypad ignores the press.
    fun append(suffix: String) {
        if (!enabled) return
        onValueChange(value + suffix)
    }

    // Removes only the last character, e.g. "12.5" becomes "12."; an empty value sends no callback
    // at all.
    fun backspace() {
        if (!enabled || value.isEmpty()) return
        onValueChange(value.dropLast(1))
    }

    // Always sends an empty string, even when the value is already empty, unless the keypad is
    // disabled.
    fun clearAll() {
        if (!enabled) return
        onValueChange("")
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(PosKeySpacing),
    ) {
        // Rows run top-down 7-8-9, 4-5-6, 1-2-3, and weight 1 on every key gives equal widths
        // within a row.
        listOf(
            listOf("7", "8", "9"),
            listOf("4", "5", "6"),
            listOf("1", "2", "3"),
        ).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(PosKeySpacing),
                verticalAlignment = Alignment.Top,
            ) {
                // The click lambda is keyed on value and enabled because append reads both;
                // without those keys a key would keep appending to a stale string.
                row.forEach { digit ->
                    PosKeypadKey(
                        label = digit,
                        onClick = remember(onValueChange, enabled, value, digit) { { append(digit) } },
                        enabled = enabled,
                        height = PosDigitKeyHeight,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PosKeySpacing),
            verticalAlignment = Alignment.Top,
        ) {
            PosKeypadKey(
                label = "0",
                onClick = remember(onValueChange, enabled, value) { { append("0") } },
                enabled = enabled,
                height = PosBottomKeyHeight,
                modifier = Modifier.weight(1f),
            )
            PosKeypadKey(
                label = ".",
                onClick = remember(enabled, value, onValueChange) {
                    {
                        // Allows only one decimal point: "3" becomes "3." but "3.5" is left
                        // unchanged; an empty value becomes "." with no leading zero added.
                        if (enabled && !value.contains('.')) {
                            append(".")
                        }
                    }
                },
                enabled = enabled,
                height = PosBottomKeyHeight,
                modifier = Modifier.weight(1f),
            )
            // The backspace callback is keyed on value because backspace reads it, while clearAll
            // never reads value, so its key omits it.
            PosKeypadBackspaceButton(
                enabled = enabled,
                hasValue = value.isNotEmpty(),
                onBackspace = remember(value, enabled, onValueChange) { { backspace() } },
                onClearAll = remember(enabled, onValueChange) { { clearAll() } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun PosKeypadKey(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Zero content padding leaves room for the label on narrow weighted keys.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun PosKeypadBackspaceButton(
    enabled: Boolean,
    hasValue: Boolean,
    onBackspace: () -> Unit,
    onClearAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the keypad is disabled or the value is empty, the key dims to 45% opacity and ignores
    // both tap and long press.
    val interactive = enabled && hasValue
    Box(
        modifier = modifier
            .height(PosBottomKeyHeight)
            .alpha(if (interactive) 1f else 0.45f)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = RoundedCornerShape(8.dp),
            )
            // Tap deletes one character, long press clears everything
            .combinedClickable(
                enabled = interactive,
                onClick = onBackspace,
                onLongClick = onClearAll,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Изтрий (задържи за изчистване)",
            modifier = Modifier.height(20.dp),
        )
    }
}

/**
 * Digit rows are 42dp tall, the bottom row is 38dp tall, and 4dp separates keys both across and
 * down.
 */
private val PosDigitKeyHeight = 42.dp
private val PosBottomKeyHeight = 38.dp
private val PosKeySpacing = 4.dp
