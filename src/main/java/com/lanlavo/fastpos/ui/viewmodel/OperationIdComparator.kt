/*
 * Orders operation records by ascending id, using compareValues, so it can drive any sort of
 * operations.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

import kotlin.comparisons.compareValues

/**
 * Comparator по възходящо id.
 */
class OperationIdComparator : Comparator<OperationDTO> {
    override fun compare(o1: OperationDTO, o2: OperationDTO): Int =
        compareValues(o1.id, o2.id)
}
