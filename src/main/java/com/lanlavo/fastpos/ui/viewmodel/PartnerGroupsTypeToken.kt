/*
 * Gives Gson the full List<PartnersGroupDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

class PartnerGroupsTypeToken : TypeToken<List<PartnersGroupDTO>>()
