/*
 * Holds fixed Compose content for the fiscal device screen: a title, icons, button labels and
 * dialog texts, all in Bulgarian. Each value is a lambda created once when the object is
 * initialized, and none of them capture state, so the same instance is handed out every time it is
 * read. Lambdas with a RowScope receiver match Material3 button content slots. Plain () -> Unit
 * lambdas match title, text and icon slots. The file-level annotation suppresses unused-symbol
 * warnings for these members.
 */
@file:Suppress("unused")

package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the fiscal device screen. */
object ComposableSingletonsFiscalDeviceScreenKt {

    /**
     * Plain () -> Unit type, so it fits slots without a RowScope receiver, such as a top bar
     * title.
     */
    internal val fiscalDeviceTitle: @Composable () -> Unit = @Composable {
        Text("Фискално устройство")
    }

    /**
     * contentDescription gives screen readers the word "Back". The AutoMirrored icon flips under
     * right-to-left layout direction.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )
    }

    /**
     * The RowScope receiver means this can only be passed where a RowScope content lambda is
     * expected, such as a button's content.
     */
    internal val serviceInOutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Служебен внос/износ")
    }

    internal val xReportLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("X отчет")
    }

    internal val zReportLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Z отчет")
    }

    internal val periodicReportLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Периодичен отчет")
    }

    internal val serviceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Сервиз")
    }

    internal val updateStatusLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Обнови статус")
    }

    internal val yesLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Да")
    }

    internal val noLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    /**
     * Shows the same string as zReportLabel but has no receiver, so it can fill a plain slot where
     * the RowScope version would not type-check.
     */
    internal val zReportText: @Composable () -> Unit = @Composable {
        Text("Z отчет")
    }

    /**
     * Confirmation body warning that a Z report zeroes the fiscal device's daily turnover and
     * asking whether to continue.
     */
    internal val zReportConfirmText: @Composable () -> Unit = @Composable {
        Text("Z отчетът нулира дневните обороти на фискалното устройство. Продължавате ли?")
    }

    /**
     * Shows the same text as yesLabel but is a separate instance, so both render identically.
     */
    internal val yesLabelTwo: @Composable RowScope.() -> Unit = @Composable {
        Text("Да")
    }

    internal val noLabelTwo: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    internal val emergencyClosedText: @Composable () -> Unit = @Composable {
        Text("Аварийно затваряне")
    }

    /**
     * Warns that the open fiscal receipt will be annulled and asks whether to continue.
     */
    internal val cancelFiscalWarningText: @Composable () -> Unit = @Composable {
        Text("Отвореният фискален бон ще бъде анулиран. Продължавате ли?")
    }

    /**
     * Renders nothing. It fills a composable slot with empty content.
     */
    internal val emptyOne: @Composable () -> Unit = @Composable { }

    internal val emptyTwo: @Composable () -> Unit = @Composable { }

    internal val serviceInOutText: @Composable () -> Unit = @Composable {
        Text("Служебен внос/износ")
    }

    internal val sumLabel: @Composable () -> Unit = @Composable {
        Text("Сума")
    }

    /**
     * maxLines = 1 keeps the deposit label on a single line. With Text's default overflow, extra
     * text is clipped instead of wrapping.
     */
    internal val depositButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Внос", maxLines = 1)
    }

    internal val withdrawButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Износ", maxLines = 1)
    }

    internal val refuseOutlinedButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Отказ")
    }

    internal val emptyThree: @Composable () -> Unit = @Composable { }

    internal val refuseTextOne: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    internal val periodicReportText: @Composable () -> Unit = @Composable {
        Text("Периодичен отчет")
    }

    internal val previousMonthButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Предходен месец")
    }

    internal val previousYearButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Предходна година")
    }

    internal val currentMonthButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Текущ месец")
    }

    internal val byChoiceButton: @Composable RowScope.() -> Unit = @Composable {
        Text("По избор")
    }

    internal val emptyFour: @Composable () -> Unit = @Composable { }

    internal val periodByChoiceText: @Composable () -> Unit = @Composable {
        Text("Период по избор")
    }

    internal val refuseTextTwo: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    internal val printTextButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Печат")
    }

    internal val refuseTextThree: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    /**
     * Shows the expected date pattern: two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    internal val dateFormatText: @Composable () -> Unit = @Composable {
        Text("ДД.ММ.ГГГГ")
    }

    /**
     * 18.dp is smaller than Icon's default 24.dp size. The content description reads "Calendar".
     */
    internal val calendarIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.DateRange,
            contentDescription = "Календар",
            modifier = Modifier.size(18.dp)
        )
    }

    internal val serviceText: @Composable () -> Unit = @Composable {
        Text("Сервиз")
    }

    /**
     * Label for requesting a duplicate print.
     */
    internal val duplicateButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Дубликат")
    }

    internal val dateTimeSyncButton: @Composable RowScope.() -> Unit = @Composable {
        // Label for synchronizing the date and time.
        Text("Сверяване на дата и час")
    }

    internal val diagnosticsButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Диагностика")
    }

    /**
     * Adds "of receipt" to the emergency-close wording of emergencyClosedText, and uses a RowScope
     * receiver for button content.
     */
    internal val emergencyCloseOnBonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Аварийно затваряне на бон")
    }
}
