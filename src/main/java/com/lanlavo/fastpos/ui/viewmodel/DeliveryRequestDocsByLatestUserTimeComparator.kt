/*
 * Orders map entries of delivery-request operation lists by the greatest user time string in each
 * list, placing newer groups first.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

// Orders document groups by their latest user time, newest first.
object DeliveryRequestDocsByLatestUserTimeComparator :
    Comparator<Map.Entry<String?, List<OperationDTO>>> {
    override fun compare(
        a: Map.Entry<String?, List<OperationDTO>>,
        b: Map.Entry<String?, List<OperationDTO>>
    ): Int {
        // A missing or all-null time list yields an empty string, so those groups end last.
        val aMax = a.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        val bMax = b.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        // Comparing b to a reverses the order.
        return bMax.compareTo(aMax)
    }
}
