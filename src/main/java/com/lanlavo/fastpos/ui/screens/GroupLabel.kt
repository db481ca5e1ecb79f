/*
 * Renders a group's name across the full row width, with a check mark prefixed only when
 * getSelectedGroupId returns that group's id.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

@Composable
private fun RowScope.GroupLabel(
    group: PartnersGroupDTO,
    selectedGroupId: MutableState<Int?>
) {
    Text(
        if (getSelectedGroupId(selectedGroupId) == group.id) "✓ ${group.name}" else group.name,
        Modifier.fillMaxWidth()
    )
}
