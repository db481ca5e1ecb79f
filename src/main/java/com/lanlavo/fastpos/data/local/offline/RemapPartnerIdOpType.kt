/*
 * Captures the generic type List<CreateOperationDTO> so Gson can deserialize that list.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO

private class RemapPartnerIdOpType : TypeToken<List<CreateOperationDTO>>()
