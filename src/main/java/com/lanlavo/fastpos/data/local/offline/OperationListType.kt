/*
 * Gson type token that keeps the element type List<OperationDTO> for generic deserialization.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.OperationDTO

private class OperationListType : TypeToken<List<OperationDTO>>()
