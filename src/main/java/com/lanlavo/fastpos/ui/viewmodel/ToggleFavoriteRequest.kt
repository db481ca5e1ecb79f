/*
 * Toggles an item's favorite status for a partner through the remote API, then updates the partner
 * item markers and quantities in the new-order state. The current marker picks the direction:
 * marker 71 sends a removal, and any other value sends an addition. The caller learns every
 * outcome, including HTTP errors and exceptions, only through onResult.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO

internal suspend fun OrdersViewModel.toggleFavoriteRequest(
        partner: PartnerDTO,
        item: ItemDTO,
        location: LocationDTO,
        s: NewOrderUiState,
        onResult: (Boolean, String) -> Unit
    ) {
        try {
            val dto = FavoriteItemRequestDTO(partner.id, item.id, location.id, s.currentUserId, s.currentUserId)
            // Reads the live state rather than the passed snapshot s, so a marker changed after s
            // was taken still decides the direction.
            val isFav = _newOrderState.value.partnerItemMarkers[item.id] == 71
            val response = if (isFav) api.removeFavoriteItem(dto) else api.addFavoriteItem(dto)

            if (!response.isSuccessful) {
                onResult(false, if (isFav) "Грешка ${response.code()} при премахване от Любими" else "Грешка ${response.code()} при запис на Любими")
                return
            }

            val newMarkers = _newOrderState.value.partnerItemMarkers.toMutableMap()
            val newQty = _newOrderState.value.partnerItemQuantities.toMutableMap()

            if (isFav) {
                newMarkers.remove(item.id)
                newQty.remove(item.id)
                onResult(true, "\"${item.name}\" е премахната от Любими")
                loadPartnerItemMarkers(partner.id)
            } else {
                // An item whose marker is 72 keeps its marker and quantity, while any other item
                // gets marker 71 and quantity 0.0.
                if (newMarkers[item.id] != 72) {
                    newMarkers[item.id] = 71
                    newQty[item.id] = 0.0
                }
                onResult(true, "${item.name} - добавена към Любими")
            }
            _newOrderState.value = _newOrderState.value.copy(partnerItemMarkers = newMarkers, partnerItemQuantities = newQty)
        } catch (e: Exception) {
            onResult(false, "Грешка: ${e.message}")
        }
    }
