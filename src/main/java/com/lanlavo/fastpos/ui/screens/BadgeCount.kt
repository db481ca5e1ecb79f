/*
 * Shows a count as plain text inside a row, with no extra styling.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.BadgeCount(count: Int) {
    Text(count.toString())
}
