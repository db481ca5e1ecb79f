/*
 * Gson type token that keeps the element type List<CreateOperationDTO> for generic
 * deserialization.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO

private class CreateOperationListType : TypeToken<List<CreateOperationDTO>>()
