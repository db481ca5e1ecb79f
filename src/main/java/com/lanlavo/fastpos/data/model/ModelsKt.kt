package com.lanlavo.fastpos.data.model

/**
 * Строит маппинги `good_id → marker_type` и `good_id → количество`.
 * Маркер 72 имеет приоритет над 71: уже записанный 72 не перезаписывается.
 */
fun List<PartnerItemMarkerDTO>.toPartnerItemMarkerMaps(): Pair<Map<Int, Int>, Map<Int, Double>> {
    // Only types 72 and 71 are kept; any other marker type is skipped for both maps.
    val markers = mutableMapOf<Int, Int>()
    val remains = mutableMapOf<Int, Double>()
    forEach { marker ->
        when (marker.markerType) {
            72 -> {
                markers[marker.goodId] = 72
                remains[marker.goodId] = marker.quantity ?: 0.0
            }
            71 -> {
                // A 71 never replaces a 72 for the same good, in any input order. Between two 71s,
                // or two 72s, the later one wins.
                if (markers[marker.goodId] != 72) {
                    markers[marker.goodId] = 71
                    remains[marker.goodId] = marker.quantity ?: 0.0
                }
            }
        }
    }
    return markers to remains
}

/** Документ считается выставленным, если есть флаг счёт-фактуры или непустой её номер. */
fun SaleDocumentMetaDTO.isInvoiced(): Boolean = hasInvoice || !invoiceNumber.isNullOrBlank()

/**
 * A null quantity gives 0.0. Types 1 and 42 price by priceIn, then priceOut. Example: qty 3,
 * priceIn null, priceOut 2.5 gives 7.5.
 */
fun OperationDTO.lineNetTotal(): Double {
    val qty = quantity?.toDouble() ?: 0.0
    val unitFallback = when (operationType) {
        1, 42 -> priceIn ?: priceOut ?: 0.0
        else -> priceOut ?: 0.0
    }
    return qty * unitFallback
}
