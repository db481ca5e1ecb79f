/*
 * Holds the observable state shared by the switch-user dialog, where each property is backed by
 * mutableStateOf, so writes from clicks or coroutines recompose readers; show gates drawing, step
 * picks title and buttons, and applying locks dismissal.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanlavo.fastpos.data.model.UserForObjectDTO

class SwitchUserDialogState {
    var show by mutableStateOf(false)
    var step by mutableStateOf(SwitchUserStep.SELECT_USER)
    var list by mutableStateOf<List<UserForObjectDTO>>(emptyList())
    var selectedId by mutableStateOf<Int?>(null)
    var credential by mutableStateOf("")
    var loading by mutableStateOf(false)
    var applying by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var managerUnreachable by mutableStateOf(false)
}
