/*
 * Holds ready-made composable lambdas (icons, button texts, field labels and lazy-list placeholder
 * rows) as vals of one object, so each lambda is created once and callers can pass the same
 * instance into a slot. None of them reads screen state. Colours and text styles come from
 * MaterialTheme when they compose, so they follow the active theme. Each lambda's receiver type
 * tells where it fits: RowScope ones go into button content, LazyItemScope ones go into lazy list
 * item blocks, and plain ones go into icon or label parameters. The Bulgarian strings are the text
 * the user sees.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared stateless composable content used by ItemPickerScreen.
internal object `ComposableSingletons$ItemPickerScreenKt` {
    /**
     * The null contentDescription makes accessibility services treat this icon as decorative. At
     * 18 dp it is drawn smaller than the standard 24 dp Material icon.
     */
    internal val dateRangeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DateRange,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this lambda can be
     * passed directly as a button's content.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = { Text(text = "OK") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Отказ") }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts. Its description is what screen
     * readers announce for the back action.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )
    }

    internal val newLabel: @Composable RowScope.() -> Unit = { Text(text = "Нова") }

    /**
     * Unlike the decorative icons, this one has a description, so screen readers can announce the
     * scan action.
     */
    internal val scanBarcodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = "Сканирай баркод"
        )
    }

    /**
     * Screen readers announce this description for the action that clears the search text.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Изчисти търсенето"
        )
    }

    /**
     * With no receiver, this lambda fits plain label or placeholder parameters rather than button
     * content.
     */
    internal val searchItemLabel: @Composable () -> Unit = { Text(text = "Търсене на стока") }

    internal val clearLabel: @Composable RowScope.() -> Unit = { Text(text = "Изчисти") }

    /**
     * The LazyItemScope receiver lets this lambda be used as a lazy list item. fillMaxWidth with
     * Center alignment centres the spinner and text across the full row width, and the 48 dp
     * padding sets the space around them.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The indicator has no progress argument, so it spins indefinitely rather than
                // showing a fraction.
                CircularProgressIndicator(modifier = Modifier.size(36.dp), strokeWidth = 3.dp)
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "Зареждане...", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    /**
     * This row uses the same 48 dp centred box as loadingItem, so swapping one for the other keeps
     * the message in the same position.
     */
    internal val noItemsFoundItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "Няма намерени стоки", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    /**
     * With 32 dp padding and bodySmall text, this hint row is shorter and quieter than the loading
     * and empty rows.
     */
    internal val pickGroupHintItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Избери група или преглеждай стоките",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * SemiBold with labelMedium marks this as a section heading rather than a selectable group
     * row.
     */
    internal val groupsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Групи",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * This row sits flush left with 16 dp vertical padding instead of in a centred box, so it
     * lines up with the list rows around it.
     */
    internal val noSubgroupsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Няма подгрупи",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * At 2 dp this divider is thicker than the default divider, which makes it a visible break
     * between list sections.
     */
    internal val sectionDividerItem: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            thickness = 2.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }

    /**
     * The onPrimaryContainer tint is the Material colour meant to contrast with a primaryContainer
     * background. The null description marks the icon as decorative.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * The secondary tint separates this icon from maxAvailableQuantityIcon, which uses primary.
     * Both are 20 dp.
     */
    internal val countedQuantityIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Преброено количество",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }

    /**
     * This label and the field labels below it all use labelLarge, so the input captions look
     * alike.
     */
    internal val quantityLabel: @Composable () -> Unit = {
        Text(text = "Кол.", style = MaterialTheme.typography.labelLarge)
    }

    internal val discountPercentLabel: @Composable () -> Unit = {
        Text(text = "- %", style = MaterialTheme.typography.labelLarge)
    }

    internal val tradeDiscountPercentLabel: @Composable () -> Unit = {
        Text(text = "% Т.О.", style = MaterialTheme.typography.labelLarge)
    }

    internal val amountLabel: @Composable () -> Unit = {
        Text(text = "Сума", style = MaterialTheme.typography.labelLarge)
    }

    internal val salePriceLabel: @Composable () -> Unit = {
        Text(text = "Прод. цена", style = MaterialTheme.typography.labelLarge)
    }

    internal val markupPercentLabel: @Composable () -> Unit = {
        Text(text = "% Надценка", style = MaterialTheme.typography.labelLarge)
    }

    internal val expiryDateLabel: @Composable () -> Unit = {
        Text(text = "Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    internal val productionDateLabel: @Composable () -> Unit = {
        Text(text = "Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * The content is an icon, a 6 dp gap, then text, laid out left to right in the button's row.
     * addLotButtonContent2 builds the same content as a separate instance.
     */
    internal val addLotButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Добави партида")
    }

    internal val addLotButtonContent2: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Добави партида")
    }

    /**
     * Like the other RowScope labels, this is button content holding only text.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = "Затвори") }

    /**
     * It has the same text and style as expiryDateLabel but is a separate lambda instance.
     */
    internal val expiryDateLabel2: @Composable () -> Unit = {
        Text(text = "Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    internal val productionDateLabel2: @Composable () -> Unit = {
        Text(text = "Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    internal val addLabel: @Composable RowScope.() -> Unit = { Text(text = "Добави") }

    /**
     * It has the same text as cancelLabel, so a change to one does not carry over to the other.
     */
    internal val cancelLabel2: @Composable RowScope.() -> Unit = { Text(text = "Отказ") }

    internal val newLotLabel: @Composable () -> Unit = { Text(text = "Нова партида") }

    /**
     * The text is passed positionally here, but the result matches the other expiry labels.
     */
    internal val expiryDateLabel3: @Composable () -> Unit = {
        Text("Годно до:", style = MaterialTheme.typography.labelLarge)
    }

    internal val productionDateLabel3: @Composable () -> Unit = {
        Text("Произв. на:", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * The AutoMirrored arrow points toward the end side in both layout directions. The primary
     * tint distinguishes it from the secondary-tinted counted-quantity icons.
     */
    internal val maxAvailableQuantityIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Максимум налично количество",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Its icon, description, size and tint match countedQuantityIcon exactly.
     */
    internal val countedQuantityIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Преброено количество",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
