/*
 * Stores msg into addedMessage only when added is true; a false result leaves any earlier message
 * unchanged.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

internal class AddedMessageCallback(
    private val addedMessage: MutableState<String?>
) : (Boolean, String) -> Unit {
    override fun invoke(added: Boolean, msg: String) {
        if (added) addedMessage.value = msg
    }
}
