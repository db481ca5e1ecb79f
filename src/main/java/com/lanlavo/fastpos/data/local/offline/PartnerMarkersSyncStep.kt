/*
 * Syncs markers for a single partner, ignoring fetch and save failures, then advances the shared
 * counter and reports progress.
 */
package com.lanlavo.fastpos.data.local.offline

internal class PartnerMarkersSyncStep(
    private val repository: OfflineRepository,
    private val partnerId: Int,
    private val done: kotlin.jvm.internal.Ref.IntRef,
    private val total: Int,
    private val onProgress: ((String) -> Unit)?,
) {
    suspend operator fun invoke() {
        runCatching {
            val ok = repository.api.getPartnerItemMarkers(partnerId)
            if (ok.isSuccessful) {
                val markers = ok.body().orEmpty()
                repository.savePartnerItemMarkersMerged(partnerId, markers)
            }
        }
        // This runs after runCatching, so the counter advances once per step whether or not the
        // fetch succeeded.
        done.element++
        onProgress?.invoke("Любими: ${done.element}/$total клиенти…")
    }
}
