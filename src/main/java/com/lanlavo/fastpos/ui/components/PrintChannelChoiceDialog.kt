package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.util.PrintChannel

/**
 * Asks where a document prints when both channels are on for its operation
 * (PrintChannelResolver.shouldOfferChoice): the thermal printer or the fiscal device. The choice
 * itself is the action, so the confirm slot stays empty and "Отказ" dismisses.
 */
@Composable
fun PrintChannelChoiceDialog(
    title: String,
    onChoose: (PrintChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = ComposableSingletonsPrintChannelChoiceDialog.emptyContent,
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsPrintChannelChoiceDialog.cancelLabel) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onChoose(PrintChannel.THERMAL) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Термопринтер")
                }
                Button(onClick = { onChoose(PrintChannel.FISCAL) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Фискално устройство")
                }
            }
        },
    )
}
