/*
 * Loads the active price rules and copies each one into an OfflinePriceRuleDTO.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflinePriceRuleDTO

internal class PriceRulesFetch(private val repository: OfflineRepository) {
    suspend operator fun invoke(): List<OfflinePriceRuleDTO> {
        // A missing body or null rules gives an empty list, while network exceptions still
        // propagate.
        val raw = repository.api.getActivePriceRules().body()?.rules ?: emptyList()
        return raw.map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) }
    }
}
