/*
 * Drives a row's horizontal offset from drag events: each drag step snaps offsetX within bounds,
 * and the drag end either settles it back to 0, holds it at revealPx with isRevealed set, or opens
 * the description. isRevealed is shared state read on every step, so a revealed row can only be
 * dragged within 0..revealPx and closes on the next release.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Détection de geste horizontal pour une ligne d'article :
 * - swipe à gauche  → description détaillée
 * - swipe à droite  → favoris
 * - fin de geste sur ligne révélée → animateTo(0f) + isRevealed false
 */
internal class ItemRowSwipeHandler(
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val enableSwipeToFavorite: Boolean,
    private val triggerPx: Float,
    private val revealPx: Float,
    private val onOpenDescription: () -> Unit,
    private val isRevealed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                coroutineScope.launch {
                    val revealed = isRevealed.value
                    when {
                        revealed -> {
                            // Any release while revealed closes the row, whatever the offset.
                            offsetX.animateTo(0f)
                            isRevealed.value = false
                        }
                        // Example: with triggerPx 80, a release at 95 reveals the row at revealPx,
                        // while a release at 60 falls to else and springs back.
                        enableSwipeToFavorite && offsetX.value >= triggerPx -> {
                            offsetX.animateTo(revealPx)
                            isRevealed.value = true
                        }
                        // animateTo suspends, so onOpenDescription runs only after the row is back
                        // at 0.
                        offsetX.value <= -triggerPx -> {
                            offsetX.animateTo(0f)
                            onOpenDescription()
                        }
                        else -> offsetX.animateTo(0f)
                    }
                }
            }
        ) { change, dragAmount ->
            change.consume()
            coroutineScope.launch {
                val revealed = isRevealed.value
                if (revealed) {
                    val v = (offsetX.value + dragAmount).coerceIn(0f, revealPx)
                    offsetX.snapTo(v)
                } else {
                    val minX = -revealPx
                    // Without favourites, positive drags are clamped at 0, so only left swipes
                    // move the row.
                    val maxX = if (enableSwipeToFavorite) revealPx else 0f
                    val v = (offsetX.value + dragAmount).coerceIn(minX, maxX)
                    offsetX.snapTo(v)
                }
            }
        }
    }
}
