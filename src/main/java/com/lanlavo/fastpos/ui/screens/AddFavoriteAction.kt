/*
 * Passes its item to onAddFavorite with a new AddedMessageCallback, so the reply ends up in the
 * shared addedMessage state.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.data.model.ItemDTO

internal class AddFavoriteAction(
    private val onAddFavorite: (ItemDTO, (Boolean, String) -> Unit) -> Unit,
    private val item: ItemDTO,
    private val addedMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onAddFavorite(item, AddedMessageCallback(addedMessage))
    }
}
