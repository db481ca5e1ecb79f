/*
 * Toggles an item's favorite status through local snapshot helpers run on the IO dispatcher, not
 * through the API. It then replaces the state's markers and quantities with the ones the snapshot
 * returns. The direction comes from marker 71 in the passed state s.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.toggleFavoriteSnapshot(
        partner: PartnerDTO,
        item: ItemDTO,
        location: LocationDTO,
        s: NewOrderUiState,
        onResult: (Boolean, String) -> Unit,
        ctx: Context
    ) {
        try {
            val dto = FavoriteItemRequestDTO(partner.id, item.id, location.id, s.currentUserId, s.currentUserId)
            val isFav = s.partnerItemMarkers[item.id] == 71
            // If snapshot creation throws, control goes to the catch below before onResult or the
            // state write, so the state stays unchanged.
            val snapshot = withContext(Dispatchers.IO) {
                if (isFav) createFavoriteRemovalSnapshot(ctx, dto) else createFavoriteAdditionSnapshot(ctx, dto)
            }
            onResult(true,
                if (isFav) "\"${item.name}\" е премахната от Любими"
                else "${item.name} - добавена към Любими"
            )
            _newOrderState.value = _newOrderState.value.copy(
                partnerItemMarkers = snapshot.markers,
                partnerItemQuantities = snapshot.quantities
            )
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            onResult(false, e.message ?: "Грешка при запис на Любими.")
        }
    }
