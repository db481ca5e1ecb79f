package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.isInvoiced
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

class OfflineRepository {

    // Builds the recapitulation report for one object from outbox entries, document aggregates,
    // settlement rows and the stock report.
    suspend fun buildLocalRecapitulationReport(objectId: Int): RecapitulationReportDTO {
        // One cutoff is shared by every section so their totals cover the same period.
        val since = effectiveReportsSinceEpochMs()
        // Both SALE and INVOICE entries are loaded, but only kind "SALE" feeds the sales
        // aggregate. Invoiced sales are counted separately from documents below.
        val saleEntries = loadOutboxEntries(since, arrayOf(OfflineOutboxKind.SALE, OfflineOutboxKind.INVOICE)).filter { it.kind == "SALE" }
        val deliveryEntries = loadOutboxEntries(since, arrayOf(OfflineOutboxKind.DELIVERY))
        val stornoEntries = loadOutboxEntries(since, arrayOf(OfflineOutboxKind.STORNO))
        val creditEntries = loadOutboxEntries(since, arrayOf(OfflineOutboxKind.CREDIT))

        val (salesCount, salesTotal) = documentAggregate(objectId, saleEntries)
        val (deliveryCount, deliveryTotal) = documentAggregate(objectId, deliveryEntries)
        val (stornoCount, stornoTotal) = documentAggregate(objectId, stornoEntries)
        val (creditCount, creditTotal) = documentAggregate(objectId, creditEntries)

        val localSales = buildLocalOutboxReportDocuments(OrdersViewModel.ReportsLoadKind.SALES, OrdersUserRealTimeFilter.TODAY, objectId, since, true)
        val localDeliveries = buildLocalOutboxReportDocuments(OrdersViewModel.ReportsLoadKind.DELIVERIES, OrdersUserRealTimeFilter.TODAY, objectId, since, true)
        val invoicedSales = localSales.filter { it.isInvoiced() }
        val invoicedDeliveries = localDeliveries.filter { it.isInvoiced() }
        // Count is distinct trimmed, non-blank invoice numbers, while the total sums every
        // document. Documents invoiced as "A", "A " and "B" give a count of 2 but three totals.
        val invoicedSalesCount = invoicedSales.mapNotNull { it.invoiceNumber?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet().size
        val invoicedSalesTotal = invoicedSales.sumOf { it.documentTotal }
        val invoicedDeliveriesCount = invoicedDeliveries.mapNotNull { it.invoiceNumber?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet().size
        val invoicedDeliveriesTotal = invoicedDeliveries.sumOf { it.documentTotal }

        // Payment rows are wrapped as document metadata so their timestamp is read the same way as documents.
        val paymentRows = buildLocalSettlementPaymentRows(OrdersUserRealTimeFilter.TODAY, since, true)
            .filter {
                // A non-positive objectId or since keeps every row. Otherwise only rows
                // timestamped at or after since remain.
                objectId <= 0 ||
                    documentMetaEpochMs(SaleDocumentMetaDTO(it.operationType, it.documentNumber, userRealTime = it.userRealTime)) >= since ||
                    since <= 0L
            }
        val income = paymentRows.filter { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
        // Every row not classed as income counts as outcome, so income 100 and outcome 30 give a
        // balance of 70.
        val outcome = paymentRows.filter { !OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
        // Stock is not limited by since.
        val stock = buildLocalStockReport(objectId, null, false)
        val stockTotal = stock.totalValue

        return RecapitulationReportDTO(
            salesCount = salesCount,
            salesTotal = salesTotal,
            invoicedSalesCount = invoicedSalesCount,
            invoicedSalesTotal = invoicedSalesTotal,
            deliveriesCount = deliveryCount,
            deliveriesTotal = deliveryTotal,
            invoicedDeliveriesCount = invoicedDeliveriesCount,
            invoicedDeliveriesTotal = invoicedDeliveriesTotal,
            stornoCount = stornoCount,
            stornoTotal = stornoTotal,
            creditCount = creditCount,
            creditTotal = creditTotal,
            paymentsIncome = income,
            paymentsOutcome = outcome,
            paymentsBalance = income - outcome,
            stockTotal = stockTotal
        )
    }

}
