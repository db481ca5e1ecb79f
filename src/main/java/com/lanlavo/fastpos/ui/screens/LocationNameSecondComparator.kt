/*
 * Compares LocationDTO values by trimmed name with the given string comparator, so surrounding
 * spaces never change the order.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.LocationDTO

private class LocationNameSecondComparator(
    private val comparator: Comparator<String>,
) : Comparator<LocationDTO> {
    override fun compare(
        o1: LocationDTO,
        o2: LocationDTO,
    ): Int =
        comparator.compare(o1.name.trim(), o2.name.trim())
}
