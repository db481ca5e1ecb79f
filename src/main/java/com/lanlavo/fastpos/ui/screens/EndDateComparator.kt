package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.StoreDTO

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Ordre sur [StoreDTO.endDate] : 10 premiers caractères (`YYYY-MM-DD`) ; valeur nulle traitée comme `9999-12-31` (fin de période).
 */
internal class EndDateComparator<T> : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        // Only the first ten characters are compared, so any time part is ignored. A missing date
        // sorts after every real date.
        val ka = a.endDate?.take(10) ?: "9999-12-31"
        val kb = b.endDate?.take(10) ?: "9999-12-31"
        return compareValues(ka, kb)
    }
}
