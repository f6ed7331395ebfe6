/*
 * Reads one pointer gesture from first touch to last release and reports each viewport change
 * through onViewportChange. While two or more fingers are down, the ratio of finger spans scales
 * the zoom, clamped to 1..maxScale, and zoomedChartOffset turns the old and new centroid
 * positions, as fractions of the plot width, into a new time offset. A single finger pans only
 * after it passes touch slop in a mostly horizontal direction, and only while zoomed in. Scale and
 * offset are read through lambdas on each event rather than captured once.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import com.GQ.PineapplePeps.util.pannedChartOffset
import com.GQ.PineapplePeps.util.zoomedChartOffset

import kotlin.math.abs

/**
 * Two-finger pinch zoom plus one-finger horizontal pan of the chart viewport.
 * Once a gesture has pinched, single-finger panning stays off until it ends.
 */
internal suspend fun AwaitPointerEventScope.panZoomGesture(
    currentScale: () -> Float,
    maxScale: Float,
    plotLeftPx: Float,
    plotRightPx: Float,
    fullStartMs: Long,
    fullEndMs: Long,
    currentOffsetMs: () -> Double,
    onViewportChange: (zoom: Float, offsetMs: Double) -> Unit,
) {
    awaitFirstDown(requireUnconsumed = false)
    // Null means the pan direction is still undecided; true or false is then kept until a pinch
    // resets it.
    var panIntent: Boolean? = null
    var wasPinching = false
    var totalPan = Offset.Zero
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) break
        if (pressed.size >= 2) {
            totalPan = Offset.Zero
            panIntent = null
            // Only pointers that were also down on the previous event have a meaningful
            // previousPosition, so a finger that has just landed does not make the zoom jump.
            val tracked = pressed.filter { it.previousPressed }
            if (tracked.size >= 2) {
                val p1 = tracked[0]; val p2 = tracked[1]
                val prevCentroid = (p1.previousPosition + p2.previousPosition) / 2f
                val currCentroid = (p1.position + p2.position) / 2f
                val prevSpan = (p1.previousPosition - p2.previousPosition).getDistance()
                val currSpan = (p1.position - p2.position).getDistance()
                if (prevSpan > 0f && currSpan > 0f) {
                    val oldScale = currentScale()
                    // For example, a span growing from 100 to 150 px at scale 2 gives 3, which is
                    // then limited to maxScale.
                    val newScale = (currSpan / prevSpan * oldScale).coerceIn(1f, maxScale)
                    // The floor of 1 px avoids dividing by zero when the paddings fill the whole
                    // width.
                    val plotWidthPx = (size.width - plotLeftPx - plotRightPx).coerceAtLeast(1f)
                    val prevFrac = ((prevCentroid.x - plotLeftPx) / plotWidthPx).coerceIn(0f, 1f)
                    val currFrac = ((currCentroid.x - plotLeftPx) / plotWidthPx).coerceIn(0f, 1f)
                    val newOffset = zoomedChartOffset(
                        fullStartMs, fullEndMs, oldScale, currentOffsetMs(),
                        newScale, prevFrac, currFrac
                    )
                    onViewportChange(newScale, newOffset)
                }
            }
            pressed.forEach { it.consume() }
            // Stays true until every finger lifts, so lifting one finger of a pinch never turns
            // into a pan.
            wasPinching = true
        } else if (!wasPinching) {
            val change = pressed.single()
            val delta = change.positionChange()
            totalPan += delta
            if (panIntent == null && totalPan.getDistance() >= viewConfiguration.touchSlop) {
                // For example, a total movement of (10, 7) counts as horizontal because 10 > 8.75,
                // while (10, 9) does not, so that stretch never pans.
                panIntent = abs(totalPan.x) > abs(totalPan.y) * 1.25f
            }
            // At scale 1 there is nothing to pan, and the change is left unconsumed.
            if (panIntent == true && currentScale() > 1f) {
                val plotWidthPx = (size.width - plotLeftPx - plotRightPx).coerceAtLeast(1f)
                // Uses this event's delta, not the accumulated totalPan, so every step is applied
                // once.
                val newOffset = pannedChartOffset(
                    fullStartMs, fullEndMs, currentScale(), currentOffsetMs(),
                    delta.x, plotWidthPx
                )
                onViewportChange(currentScale(), newOffset)
                change.consume()
            }
        }
    } while (true)
}
