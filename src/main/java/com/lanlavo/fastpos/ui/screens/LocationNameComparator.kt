/*
 * Orders LocationDTO values by name through the supplied string comparator, with leading and
 * trailing spaces trimmed first.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.LocationDTO

internal class LocationNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<LocationDTO> {
    override fun compare(
        o1: LocationDTO,
        o2: LocationDTO,
    ): Int =
        comparator.compare(o1.name.trim(), o2.name.trim())
}
