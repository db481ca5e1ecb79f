/*
 * Turns a leftward horizontal drag on an operation line into a pick callback. Drag deltas are
 * summed from start to end, and only a total of -120 px or less fires onPickOperationLine.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanlavo.fastpos.data.model.OperationDTO

/** Горизонтальный свайп влево по строке (не меньше 120 px) — вызвать onPickOperationLine. */
internal suspend fun PointerInputScope.horizontalSwipePickGesture(
    line: OperationDTO,
    onPickOperationLine: (OperationDTO) -> Unit
) {
    // Reset at each drag start so that a total never carries over from an earlier gesture.
    var accumulatedH = 0f
    detectHorizontalDragGestures(
        onDragStart = { accumulatedH = 0f },
        onDragEnd = {
            if (accumulatedH <= -120f) {
                // A rightward drag or a short left one, such as -80 px, ends without a call.
                onPickOperationLine(line)
            }
        },
        onHorizontalDrag = { _, dragAmount ->
            accumulatedH += dragAmount
        }
    )
}
