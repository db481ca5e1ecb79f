/*
 * Wraps one partner-creation request as a suspend function: invoking it queues the request in the
 * offline repository obtained from the context, and returns the partner that call produces.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.PartnerDTO

internal data class CreatePartnerSave(
    private val context: Context,
    private val request: CreatePartnerRequestDTO
) : suspend () -> PartnerDTO {
    override suspend fun invoke(): PartnerDTO = OfflineRepository.get(context).enqueueLocalPartner(request)
}
