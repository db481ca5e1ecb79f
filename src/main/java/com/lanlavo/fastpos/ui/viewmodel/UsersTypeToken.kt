/*
 * Gives Gson the full List<UserDTO> type, which erasure would otherwise hide.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.UserDTO

class UsersTypeToken : TypeToken<List<UserDTO>>()
