/*
 * Shows a minus icon when expanded and a plus icon otherwise; the null content description marks
 * it as decorative for accessibility.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun ExpandIcon(isExpanded: Boolean) {
    Icon(
        if (isExpanded) Icons.Default.Remove else Icons.Default.Add,
        null
    )
}
