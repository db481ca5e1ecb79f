/*
 * Fetches users through the api and returns the Retrofit Response for callers to check.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.UserDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchUsers(): Response<List<UserDTO>> {
    return api.getUsers()
}
