/*
 * Gson type token for deserializing JSON into List<CreateOperationDTO>.
 */
package com.lanlavo.fastpos.data.local.offline

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO

private class UploadOutboxEntryType : TypeToken<List<CreateOperationDTO>>()
