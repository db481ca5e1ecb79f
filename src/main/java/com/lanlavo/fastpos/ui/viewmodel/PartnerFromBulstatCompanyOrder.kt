/*
 * Orders partners by their company value using compareValues, which places a null before any
 * non-null value.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnerDTO

internal class PartnerFromBulstatCompanyOrder<T> : Comparator<PartnerDTO> {
    override fun compare(a: PartnerDTO, b: PartnerDTO) = compareValues(a.company, b.company)
}
