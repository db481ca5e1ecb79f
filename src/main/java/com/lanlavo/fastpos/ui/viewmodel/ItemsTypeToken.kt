/*
 * Gives Gson the full List<ItemDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.ItemDTO

class ItemsTypeToken : TypeToken<List<ItemDTO>>()
