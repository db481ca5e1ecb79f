/*
 * Gives Gson the full List<LocationDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.LocationDTO

class LocationsTypeToken : TypeToken<List<LocationDTO>>()
