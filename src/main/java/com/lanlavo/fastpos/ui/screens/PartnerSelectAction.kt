/*
 * Callable that passes its stored partner to onPartnerSelected when invoked, binding one partner
 * to the shared callback.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.PartnerDTO

private class PartnerSelectAction(
    private val onPartnerSelected: (PartnerDTO) -> Unit,
    private val partner: PartnerDTO
) : () -> Unit {
    override fun invoke(): Unit =
        onPartnerSelected(partner)
}
