/*
 * Orders items by PartnerDTO company using compareValues, which puts nulls first; other types fail
 * the cast.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnerDTO

class PartnerCompanyComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(((a as PartnerDTO).company), ((b as PartnerDTO).company))
}
