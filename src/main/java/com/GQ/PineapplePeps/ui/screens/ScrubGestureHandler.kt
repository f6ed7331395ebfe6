/*
 * Tracks one finger across a chart and writes the time under it (scrubMs) and its clamped x pixel
 * (scrubPxX) into shared Compose state. This happens only while the scale state is exactly 1. A
 * second finger or a scale above 1 clears scrubMs. When the gesture ends, scrubMs is cleared as
 * well, but scrubPxX keeps its last value.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.GQ.PineapplePeps.util.TimeWindow

internal class ScrubGestureHandler(
    private val padLPx: Float,
    private val padRPx: Float,
    private val window: TimeWindow,
    private val scale: MutableFloatState,
    private val scrubMs: MutableState<Double?>,
    private val scrubPxX: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Measured once per gesture, so a size change in the middle of a gesture is not picked
            // up.
            val contentWidthPx = (size.width - padLPx - padRPx).coerceAtLeast(1f)
            fun emitAt(localX: Float) {
                if (scale.floatValue != 1f) return
                val clampedX = localX.coerceIn(padLPx, padLPx + contentWidthPx)
                val frac = ((clampedX - padLPx) / contentWidthPx).coerceIn(0f, 1f)
                // For example, with startMs 1000 and durationMs 600, a touch halfway across the
                // content gives 1300.
                scrubMs.value = window.startMs + frac * window.durationMs
                scrubPxX.value = clampedX
            }

            emitAt(down.position.x)
            // Scrub only while a single finger is down at unzoomed scale.
            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.size == 1 && scale.floatValue == 1f) {
                    emitAt(pressed.single().position.x)
                } else if (pressed.size >= 2 || scale.floatValue > 1f) {
                    // Once cleared, a single finger at scale 1 resumes scrubbing from its current
                    // position.
                    scrubMs.value = null
                }
            } while (pressed.isNotEmpty())
            scrubMs.value = null
        }
    }
}
