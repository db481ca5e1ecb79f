/*
 * Runs the manager API test on the IO dispatcher and copies its result into the UI state flags.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runApiTest(
    context: Context,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
    apiTestStrongOk: MutableState<Boolean>,
    apiTestPartial: MutableState<Boolean>,
    apiTesting: MutableState<Boolean>,
    apiTestMessage: MutableState<String>
) {
    val message = withContext(Dispatchers.IO) {
        pingAndAdviseManagerApi(context, managerIp, managerPort, managerDatabaseName)
    }
    // The flags come from the final message, which includes the appended advice. Both flags can be
    // true at once.
    apiTestStrongOk.value = message.contains("Връзката е ОК")
    apiTestPartial.value = message.contains("Сървърът отговаря")
    // These writes happen after the IO work returns to the caller's context.
    apiTesting.value = false
    apiTestMessage.value = message
}
