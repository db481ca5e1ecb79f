package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.StoreDTO

/**
 * Gives Gson the full Map<String, List<StoreDTO>> type, so lot lists keep their element type.
 */
class StoreLotsTypeToken : TypeToken<Map<String, List<StoreDTO>>>()
