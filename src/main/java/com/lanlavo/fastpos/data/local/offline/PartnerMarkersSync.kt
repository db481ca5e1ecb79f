/*
 * Fetches item markers for every partner id concurrently, one IO coroutine each, and waits until
 * all of them finish. Each coroutine runs a PartnerMarkersSyncStep that shares the same done
 * counter, total and progress callback.
 */
package com.lanlavo.fastpos.data.local.offline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Параллельно загружаем маркеры «любимых» для каждого партнёра. */
internal class PartnerMarkersSync(
    private val partnerIds: LinkedHashSet<Int>,
    private val done: kotlin.jvm.internal.Ref.IntRef,
    private val onProgress: ((String) -> Unit)?,
    private val total: Int,
    private val repository: OfflineRepository,
) {
    /**
     * Every async is started before awaitAll runs, so the steps overlap. awaitAll rethrows the
     * first exception that escapes any step.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> =
        partnerIds.map { partnerId ->
            scope.async(Dispatchers.IO) {
                PartnerMarkersSyncStep(repository, partnerId, done, total, onProgress)()
            }
        }.awaitAll()
}
