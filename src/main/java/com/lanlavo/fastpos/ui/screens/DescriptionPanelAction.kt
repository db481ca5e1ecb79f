/*
 * Click action that stores its item into descriptionPanelItem, replacing any item already held
 * there.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.data.model.ItemDTO

internal class DescriptionPanelAction(
    private val item: ItemDTO,
    private val descriptionPanelItem: MutableState<ItemDTO?>
) : () -> Unit {
    override fun invoke() {
        descriptionPanelItem.value = item
    }
}
