/*
 * Holds a tile's label and icon, plus an optional route that defaults to null.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeOperationTile(
    val label: String,
    val icon: ImageVector,
    val route: String? = null
)
