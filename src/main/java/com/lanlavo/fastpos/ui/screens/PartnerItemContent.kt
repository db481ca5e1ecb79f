/*
 * Renders one row of a lazy partner list. It takes the partner at the given index and shows its
 * company name, with a row of optional secondary texts beneath for code, tax number and city. A
 * divider follows. Tapping the row passes that partner to the selection callback.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.data.model.PartnerDTO

/**
 * Строка списка контрагентов: название, код, налоговый номер и город.
 * Нажатие на строку выбирает контрагента.
 */
internal class PartnerItemContent(
    private val items: List<PartnerDTO>,
    private val onPartnerSelected: (PartnerDTO) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val dto = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPartnerSelected(dto) }
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(dto.company, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                val code = dto.code
                // A null or blank code is left out. Otherwise it is trimmed and shown right after
                // the label with no space, so " 42 " becomes "Код:42".
                if (code != null && code.isNotBlank()) {
                    Text(
                        "Код:" + code.trim(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                val taxNo = dto.taxNo
                // The tax number and the city follow the same rule but have no label. They are
                // shown trimmed after the code, 6dp apart.
                if (taxNo != null && taxNo.isNotBlank()) {
                    val taxNoText = taxNo.trim()
                    if (taxNoText.isNotBlank()) {
                        Text(
                            taxNoText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                val city = dto.city
                if (city != null && city.isNotBlank()) {
                    val cityText = city.trim()
                    if (cityText.isNotBlank()) {
                        Text(
                            cityText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
        // The divider sits outside the clickable column, so tapping it selects nothing.
        HorizontalDivider()
    }
}
