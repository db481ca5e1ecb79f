package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentMethodFilter

// This excerpt of OfflineRepository holds the local settlement payments report: it loads the
// effective start time, builds the payment rows, keeps those matching the chosen filters and
// sorts them by document time, newest first. The other parts of the class declare the members
// listed below, which this code uses:
//
// private suspend fun effectiveReportsSinceEpochMs(): Long
// suspend fun buildLocalSettlementPaymentRows(filter: OrdersUserRealTimeFilter, sinceEpochMs: Long, <Boolean with a default>): List<SettlementPaymentReportDTO>
// private fun matchesSettlementFilters(row: SettlementPaymentReportDTO, direction: SettlementPaymentDirectionFilter, paymentMethod: SettlementPaymentMethodFilter): Boolean
// private fun documentMetaEpochMs(doc: SaleDocumentMetaDTO): Long
class OfflineRepository {

    /**
     * Returns the matching rows, newest first, or an empty list when none match.
     */
    suspend fun localSettlementPaymentsReport(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter,
    ): List<SettlementPaymentReportDTO> {
        // The start time is read once and passed to the builder, which keeps its default third
        // argument.
        val effectiveSince = effectiveReportsSinceEpochMs()
        // Each row is rewrapped as a SaleDocumentMetaDTO so documentMetaEpochMs gives it the same
        // time a document would get. The sort is stable, so rows with equal times keep the order
        // the builder produced. Filtering runs before sorting, so only the kept rows are sorted.
        return buildLocalSettlementPaymentRows(userRealTimeFilter, effectiveSince)
            .filter { matchesSettlementFilters(it, direction, paymentMethod) }
            .sortedWith(compareByDescending { row ->
                documentMetaEpochMs(
                    SaleDocumentMetaDTO(
                        operationType = row.operationType,
                        documentNumber = row.documentNumber,
                        userRealTime = row.userRealTime,
                    ),
                )
            })
    }
}
