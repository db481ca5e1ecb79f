/*
 * Gives Gson the full List<PartnerDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.PartnerDTO

class PartnersTypeToken : TypeToken<List<PartnerDTO>>()
