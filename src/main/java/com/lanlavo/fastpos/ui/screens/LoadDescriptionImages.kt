/*
 * Fetches the image URLs for an item's description by item code through the Retrofit API service.
 * It updates a URL list and a loading flag that the UI reads.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.network.RetrofitClient

internal suspend fun loadDescriptionImages(
    item: ItemDTO,
    descriptionImageUrls: MutableState<List<String>>,
    descriptionImagesLoading: MutableState<Boolean>,
) {
    val code = item.code?.trim().orEmpty()
    if (code.isEmpty()) {
        descriptionImageUrls.value = emptyList()
        descriptionImagesLoading.value = false
        return
    }
    descriptionImagesLoading.value = true
    descriptionImageUrls.value = try {
        val response = RetrofitClient.apiService.getItemImages(code)
        // A failed response or any thrown error gives an empty list, so the loading flag below is
        // always reset.
        if (response.isSuccessful) response.body().orEmpty() else emptyList()
    } catch (_: Throwable) {
        emptyList()
    }
    descriptionImagesLoading.value = false
}
