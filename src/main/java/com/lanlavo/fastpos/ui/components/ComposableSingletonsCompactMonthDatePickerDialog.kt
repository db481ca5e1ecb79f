/*
 * Holds prebuilt composable lambdas for a compact month date picker dialog: Bulgarian button
 * labels, field captions, a date placeholder and month paging arrows. Each is created once when
 * the object initialises and then shared, so callers pass the same instance on every
 * recomposition.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

object ComposableSingletonsCompactMonthDatePickerDialog {

    @JvmField
    val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("ОК")
    }

    @JvmField
    val dismissLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    @JvmField
    val daysFieldLabel: @Composable () -> Unit = @Composable {
        Text("Дни")
    }

    @JvmField
    val offsetButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Приложи")
    }

    @JvmField
    val resetButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Днес")
    }

    @JvmField
    val dateFieldLabel: @Composable () -> Unit = @Composable {
        Text("Дата")
    }

    @JvmField
    val dateFieldPlaceholder: @Composable () -> Unit = @Composable {
        // Shows the expected day, month, year order with dot separators.
        Text("ДД.ММ.ГГГГ")
    }

    @JvmField
    val previousMonthIcon: @Composable () -> Unit = @Composable {
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Предишен месец"
        )
    }

    // The back arrow rotated by 180 degrees serves as the "next month" arrow.
    @JvmField
    val nextMonthIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Следващ месец",
            modifier = Modifier
                .rotate(180f)
        )
    }
}
