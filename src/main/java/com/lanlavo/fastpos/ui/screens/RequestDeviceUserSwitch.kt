/*
 * Sends a device-user switch request through the shared Retrofit API service and returns the raw
 * response, leaving status and body checks to the caller.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastpos.data.model.SwitchDeviceUserResponseDTO
import com.lanlavo.fastpos.data.network.RetrofitClient
import retrofit2.Response

/**
 * Arguments are passed positionally, so their order must match the request DTO constructor.
 */
internal suspend fun requestDeviceUserSwitch(
    deviceId: String,
    pickedId: Int,
    normalized: String,
): Response<SwitchDeviceUserResponseDTO> =
    RetrofitClient.apiService.switchDeviceUser(
        SwitchDeviceUserRequestDTO(
            deviceId,
            pickedId,
            normalized,
        ),
    )
