/*
 * Loads the report documents for one report kind into the view model's orders state, taking them
 * from an in-memory cache, the local offline repository or the sale-documents meta API. The cache
 * key combines the kind, the real-time filter and the object ID from app settings, and both
 * offline and online results are stored under that key. Before results or errors are applied,
 * generation is compared with ordersLoadGenerationByKind for the kind, so a newer load for the
 * same kind makes this one return without touching state. Documents are indexed in
 * saleMetaByDocument by the pair of operation type and document number.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.util.OfflineConnectionMode
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Зарежда документите за отчет според [reportKind].
 * Кешира по вид, период и обект; резултатът се прилага само ако [generation] е още текущото поколение за същия вид.
 */
internal suspend fun OrdersViewModel.loadOrders(
    context: Context,
    reportKind: OrdersViewModel.ReportsLoadKind,
    userRealTimeFilter: OrdersUserRealTimeFilter,
    forceRefresh: Boolean,
    operationType: Int,
    generation: Int,
    metaKind: String,
) {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // A missing or non-positive object_id becomes -1, and that -1 goes into both the cache key and
    // the API objectId.
    val objectId = prefs.getInt("object_id", -1).takeIf { it > 0 } ?: -1
    val cacheKey = OrdersViewModel.ReportsCacheKey(reportKind, userRealTimeFilter, objectId)

    // Ако има кеш, показваме го веднага и не питаме сървъра.
    if (!forceRefresh) {
        // On a cache hit no request is made at all, and a stale generation returns before any
        // state is written.
        reportsDocumentsCache[cacheKey]?.let { cached ->
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            val docs = cached.documents
            // If two documents share the same operation type and number, associateBy keeps the
            // last one.
            val metaMap = docs.associateBy { it.operationType to it.documentNumber }
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                emptyMap(),
                reportDocuments = docs,
                saleMetaByDocument = metaMap,
                error = null,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter,
            )
            return
        }
    }

    // While loading, the shown documents are kept only when the operation type and filter match
    // the previous load. For example, a forced refresh of the same report keeps the old list
    // visible. A first load, where prevOp is null, or a switch to another report clears the list.
    val prevOp = _ordersState.value.reportOperationType
    val sameReport = prevOp != null && prevOp == operationType &&
            _ordersState.value.userRealTimeFilter == userRealTimeFilter
    _ordersState.value = _ordersState.value.copy(
        isLoading = true,
        emptyMap(),
        reportDocuments = if (sameReport) _ordersState.value.reportDocuments else emptyList(),
        saleMetaByDocument = if (sameReport) _ordersState.value.saleMetaByDocument else emptyMap(),
        reportOperationType = operationType,
        userRealTimeFilter = userRealTimeFilter,
        error = null,
    )
    try {
        // Offline results are cached as well, so later non-forced loads with the same key reuse
        // them even after the app is back online.
        if (OfflineConnectionMode.isExplicitOffline(context)) {
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            val local = OfflineRepository.get(context)
                .localReportDocuments(reportKind, userRealTimeFilter, objectId)
            val metaMap = local.associateBy { it.operationType to it.documentNumber }
            reportsDocumentsCache[cacheKey] = OrdersViewModel.ReportsCacheEntry(local)
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                reportDocuments = local,
                saleMetaByDocument = metaMap,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter,
            )
            return
        }
        // A missing user_id defaults to 1, while a stored value of zero or less is sent to the API
        // as null.
        val userId = prefs.getInt("user_id", 1).takeIf { it > 0 }
        // The filter is turned into a from/to pair that is passed straight to the API.
        val (tFrom, tTo) = OrdersUserRealTimeFilter.sqlRange(userRealTimeFilter)

        val response = api.getSaleDocumentsMeta(
            objectId = objectId,
            userId = userId,
            userRealTimeFrom = tFrom,
            userRealTimeTo = tTo,
            kind = metaKind,
        )
        // This check comes after the suspending call because another load for the same kind may
        // have started while the request was pending.
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        if (response.isSuccessful) {
            val list = response.body().orEmpty()
            // An empty successful list is cached too, so it is served without a request until
            // forceRefresh is set.
            reportsDocumentsCache[cacheKey] = OrdersViewModel.ReportsCacheEntry(list)
            if (list.isEmpty()) {
                _ordersState.value = _ordersState.value.copy(
                    isLoading = false,
                    reportDocuments = emptyList(),
                    saleMetaByDocument = emptyMap(),
                    reportOperationType = operationType,
                    userRealTimeFilter = userRealTimeFilter,
                )
                return
            }
            val metaMap = list.associateBy { it.operationType to it.documentNumber }
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                reportDocuments = list,
                saleMetaByDocument = metaMap,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter,
            )
        } else {
            // Non-2xx responses are not cached, and reportDocuments stays as the loading step left
            // it.
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                error = "HTTP грешка: ${response.code()} ${response.message()}",
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter,
            )
        }
    } catch (e: ConnectException) {
        // Every catch branch repeats the generation check, so an outdated failure never overwrites
        // the state of a newer load.
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            error = "Няма връзка: ${e.message}",
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter,
        )
    } catch (e: SocketTimeoutException) {
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            error = "Timeout - сървърът не отговаря",
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter,
        )
    } catch (e: Exception) {
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            error = "${e.javaClass.simpleName}: ${e.message}",
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter,
        )
    }
}
