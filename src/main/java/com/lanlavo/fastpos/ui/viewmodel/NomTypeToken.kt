/*
 * Gives Gson the full List<NomenclatureGroupDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO

class NomTypeToken : TypeToken<List<NomenclatureGroupDTO>>()
