/*
 * Keeps List<CreateOperationDTO> type information at runtime, which Gson needs despite erasure.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO

private class ResolveObjectIdForOutboxEntryType : TypeToken<List<CreateOperationDTO>>()
