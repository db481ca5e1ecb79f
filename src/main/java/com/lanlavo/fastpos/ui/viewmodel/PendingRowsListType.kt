/*
 * Gives Gson the full List<CreateOperationDTO> type so stored order payloads can be deserialized.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO

internal class PendingRowsListType : TypeToken<List<CreateOperationDTO>>()
