/*
 * Gives Gson the full List<GoodsGroupDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.GoodsGroupDTO

class ItemGroupsTypeToken : TypeToken<List<GoodsGroupDTO>>()
