package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.util.StornoSettlementPrintChoice

/** After a storno's payment: what to print, one button per choice that the printers allow. */
@Composable
fun StornoPostSettlementChoiceDialog(
    choices: List<StornoSettlementPrintChoice>,
    onChoose: (StornoSettlementPrintChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Печат след плащането") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                choices.forEach { choice ->
                    OutlinedButton(onClick = { onChoose(choice) }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth()) {
                            Text(choice.label)
                            Text(choice.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        // The choices are the buttons: the dialog's own confirm slot stays empty.
        confirmButton = ComposableSingletonsStornoPostSettlementChoiceDialog.emptyContent,
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsStornoPostSettlementChoiceDialog.cancelLabel) },
    )
}
