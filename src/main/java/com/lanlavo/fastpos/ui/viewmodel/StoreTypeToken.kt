/*
 * Gives Gson the full Map<String, Double> type, so values deserialize as Double.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken

class StoreTypeToken : TypeToken<Map<String, Double>>()
