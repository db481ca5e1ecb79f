package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.StoreQuantityRules
import java.util.Locale

private val tickColors = DeliveryQtyIndicatorColors(
    match = Color(0xFF2E7D32),
    warning = Color(0xFFF9A825),
    moderate = Color(0xFFEF6C00),
    severe = Color(0xFFC62828),
)

/**
 * One line of a document: number, item, quantity x price, discount and line total; a tap opens
 * the item's form, the +/- buttons change whole pieces, the bin removes the line.
 */
@Composable
fun NewOrderRowCard(
    orderNumber: Int,
    row: OrderRow,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    allowCostPriceEdit: Boolean,
    allowPriceEditOverride: Boolean,
    showCostPrices: Boolean,
    deliveryQtyTick: DeliveryQtyTick,
    revisionLineGlyph: RevisionLineGlyph,
    purchaseRevisionEditGrid: Boolean,
    saleConsignmentCol: Boolean,
    saleConsignmentSnoCell: Boolean,
    partnerLineMarker: Int?,
    interactionsEnabled: Boolean,
    showSalePickupRequested: Boolean = false,
    onChange: (OrderRow) -> Unit = {},
    onSelectItem: () -> Unit,
    onRemove: () -> Unit,
) {
    val discount = OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
    val total = OrdersViewModel.lineNetTotal(row, documentDiscountPercent, maxDiscountPercent)
    val measure = row.item.measure?.trim().orEmpty()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(enabled = interactionsEnabled, onClick = onSelectItem),
        colors = CardDefaults.cardColors(
            containerColor = if (row.quarantine) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("$orderNumber.", style = MaterialTheme.typography.labelLarge)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 71 marks the client's favourite item, 72 an item of the client's last orders.
                    if (partnerLineMarker == 71 || partnerLineMarker == 72) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = if (partnerLineMarker == 71) "Любима стока" else "Поръчвана стока",
                            modifier = Modifier.size(14.dp),
                            tint = if (partnerLineMarker == 71) Color(0xFFF9A825) else MaterialTheme.colorScheme.outline,
                        )
                    }
                    Text(
                        row.item.name,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    "${fmtQty(row.quantity)} $measure x ${formatPrice2(row.priceOut)}" +
                        (if (discount > 0.005) "  -${fmtPercent(discount)}%" else "") +
                        (if (showCostPrices && row.priceIn != null) "  (дост. ${formatPrice2(row.priceIn)})" else ""),
                    style = MaterialTheme.typography.bodySmall,
                )
                val lotLine = listOfNotNull(
                    row.lot.takeIf { (saleConsignmentCol || purchaseRevisionEditGrid) && !StoreQuantityRules.isNaLotName(it) }?.let { "Партида: $it" },
                    row.lotEndDate?.take(10)?.let { "Годно до: $it" },
                    row.lotSerialNo?.takeIf { saleConsignmentSnoCell && it.isNotBlank() }?.let { "С.No: $it" },
                    row.revisionSystemQty?.takeIf { purchaseRevisionEditGrid }?.let { "Наличност: ${fmtQty(it)}" },
                    row.lineNote?.takeIf { showSalePickupRequested && it.isNotBlank() },
                ).joinToString("  ")
                if (lotLine.isNotEmpty()) Text(lotLine, style = MaterialTheme.typography.labelSmall)
            }
            DeliveryQtyTickIcon(deliveryQtyTick)
            when (revisionLineGlyph) {
                RevisionLineGlyph.None -> Unit
                RevisionLineGlyph.MatchTick -> Icon(Icons.Default.CheckCircle, "Съвпада", Modifier.size(18.dp), tint = tickColors.match)
                RevisionLineGlyph.MismatchWarn -> Icon(Icons.Default.Warning, "Разлика", Modifier.size(18.dp), tint = tickColors.moderate)
                RevisionLineGlyph.NewLotStop -> Icon(Icons.Default.Warning, "Нова партида", Modifier.size(18.dp), tint = tickColors.severe)
            }
            if (interactionsEnabled && measure == "бр.") {
                IconButton(onClick = { if (row.quantity > 1.0) onChange(row.copy(quantity = row.quantity - 1.0)) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Remove, contentDescription = "Едно по-малко")
                }
                IconButton(onClick = { onChange(row.copy(quantity = row.quantity + 1.0)) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Add, contentDescription = "Едно повече")
                }
            }
            Text(
                formatPrice2(total),
                modifier = Modifier.width(72.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (interactionsEnabled) {
                IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = "Премахни ред")
                }
            }
        }
    }
}

internal fun fmtPercent(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.US, "%.2f", v)

/** Whole quantities without decimals, others with three. */
internal fun fmtQty(v: Double): String =
    if (kotlin.math.abs(v - Math.rint(v)) < 1e-9) Math.rint(v).toLong().toString() else String.format(Locale.US, "%.3f", v)

/** How a line's quantity compares with the linked requests (nothing when no request names the good). */
@Composable
internal fun DeliveryQtyTickIcon(tick: DeliveryQtyTick) {
    if (tick == DeliveryQtyTick.None) return
    Icon(
        if (tick == DeliveryQtyTick.Match) Icons.Default.CheckCircle else Icons.Default.Warning,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = when (tick) {
            DeliveryQtyTick.Match -> tickColors.match
            DeliveryQtyTick.Warning -> tickColors.warning
            DeliveryQtyTick.Moderate -> tickColors.moderate
            else -> tickColors.severe
        },
    )
}
