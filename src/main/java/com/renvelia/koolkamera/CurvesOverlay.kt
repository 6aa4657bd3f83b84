/*
 * Provides a Compose overlay for editing tone curves, with one curve per channel. It has a channel
 * selector, a square graph that takes touch input, and a reset button. CurvesOverlay keeps which
 * channel is selected and hands that channel's ToneCurve to CurveGraph. Each gesture builds a new
 * ToneCurve, and CurvesOverlay merges it back into ToneCurves through onCurvesChange. The overlay
 * never stores the edited curves itself, so the caller must pass the updated ToneCurves back in
 * for the change to show.
 */
package com.renvelia.koolkamera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
fun CurvesOverlay(
    curves: ToneCurves,
    onCurvesChange: (ToneCurves) -> Unit,
    isLandscape: Boolean,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the chosen channel when the activity is recreated, and editing starts
    // on LIGHT.
    var selected by rememberSaveable { mutableStateOf(CurveChannel.LIGHT) }

    BoxWithConstraints(modifier = modifier) {
        val horizontalPadding = if (isLandscape) 220.dp else 32.dp
        val verticalReserved = if (isLandscape) 110.dp else 220.dp
        // Portrait example at 400x800dp: min(368, 580) = 368, which is clamped down to 320dp.
        // Landscape example at 800x360dp: min(580, 250) = 250dp, which is already inside the 180
        // to 320 range.
        val graphSize = minOf(maxWidth - horizontalPadding, maxHeight - verticalReserved)
            .coerceIn(180.dp, 320.dp)

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = if (isLandscape) 0.dp else 70.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CurveChannelSelector(
                selectedChannel = selected,
                onChannelSelected = { selected = it }
            )

            Spacer(Modifier.height(8.dp))

            CurveGraph(
                curve = curves.getCurve(selected),
                channel = selected,
                onCurveChange = { onCurvesChange(curves.updateCurve(selected, it)) },
                modifier = Modifier.size(graphSize)
            )

            Row(
                modifier = Modifier.width(graphSize),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { onCurvesChange(curves.updateCurve(selected, ToneCurve.identity())) },
                    content = `ComposableSingletons$CurvesOverlayKt`.`lambda$-1150242709`,
                )
            }
        }
    }
}

@Composable
private fun CurveChannelSelector(
    selectedChannel: CurveChannel,
    onChannelSelected: (CurveChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows one button per enum entry, in declaration order. The active entry is drawn larger
        // and bold, and every label is tinted with its channel colour.
        CurveChannel.entries.forEach { option ->
            val isSelected = option == selectedChannel
            TextButton(onClick = { onChannelSelected(option) }) {
                Text(
                    text = option.label(),
                    color = option.color(),
                    fontSize = if (isSelected) 22.sp else 17.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

@Composable
private fun CurveGraph(
    curve: ToneCurve,
    channel: CurveChannel,
    onCurveChange: (ToneCurve) -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the latest curve and callback in State objects. pointerInput is keyed on Unit, so its
    // gesture coroutine is not restarted when the composable recomposes.
    val currentCurve = rememberUpdatedState(curve)
    val currentOnCurveChange = rememberUpdatedState(onCurveChange)

    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the graph start a gesture even when another
                    // handler has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val downPosition = down.position
                    val threshold = 38.dp.toPx()
                    val thresholdSq = threshold * threshold
                    // Each gesture works on its own copy of the curve and builds every change from
                    // that copy. Later moves therefore do not wait for the parent to recompose
                    // with the updated curve.
                    var localCurve = currentCurve.value
                    fun distanceSq(index: Int): Float {
                        val point = localCurve.points[index]
                        val dx = point.x * size.width - downPosition.x
                        // Y is flipped so that value 1 sits at the top. On a 400px graph, the
                        // point (0.5, 0.75) maps to pixel (200, 100).
                        val dy = (1f - point.y) * size.height - downPosition.y
                        return dx * dx + dy * dy
                    }
                    // Grab the nearest point within reach, otherwise add a new point where the touch landed
                    val nearest = localCurve.points.indices.minByOrNull { index -> distanceSq(index) }
                    // Squared distances are compared, which avoids a square root. A touch within
                    // 38dp of a point grabs the nearest one.
                    val selected = if (nearest != null && distanceSq(nearest) <= thresholdSq) {
                        nearest
                    } else {
                        val newX = (downPosition.x / size.width.toFloat()).coerceIn(0f, 1f)
                        val newY = (1f - downPosition.y / size.height.toFloat()).coerceIn(0f, 1f)
                        val previousCount = localCurve.points.size
                        val updatedCurve = localCurve.addPoint(newX, newY)
                        // An unchanged point count means addPoint added nothing. The index becomes
                        // -1, and the gesture is ignored with no drag.
                        if (updatedCurve.points.size == previousCount) {
                            -1
                        } else {
                            localCurve = updatedCurve
                            currentOnCurveChange.value(localCurve)
                            // addPoint does not return the new point's index, so the point whose x
                            // is closest to newX is taken as the one just added.
                            localCurve.points.indices.minByOrNull { index ->
                                abs(localCurve.points[index].x - newX)
                            } ?: -1
                        }
                    }
                    if (selected >= 0) {
                        // Consuming the down event signals to other pointer handlers that the
                        // graph is handling this gesture.
                        down.consume()
                        // Runs until the pointer lifts or is cancelled. Each move clamps its
                        // position into the 0 to 1 range and reports a new curve.
                        drag(down.id) { change ->
                            val updatedX = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
                            val updatedY = (1f - change.position.y / size.height.toFloat()).coerceIn(0f, 1f)
                            // The index chosen on the down event is reused for every move event in
                            // the drag.
                            localCurve = localCurve.movePoint(selected, updatedX, updatedY)
                            currentOnCurveChange.value(localCurve)
                            change.consume()
                        }
                    }
                }
            },
        onDraw = {
            val w = size.width
            val h = size.height

            // White grid: 3 verticals + 3 horizontal = 4x4 grid
            val gridColor = Color.White.copy(alpha = 0.4f)

            // Verticals (x = 0.25, 0.5, 0.75)
            for (i in 1 until 4) {
                val x = w * (i / 4f)
                drawLine(gridColor, start = Offset(x, 0f), end = Offset(x, h), strokeWidth = 2f)
            }

            // Horizontals (y = 0.25, 0.5, 0.75)
            for (i in 1 until 4) {
                val y = h * (i / 4f)
                drawLine(gridColor, start = Offset(0f, y), end = Offset(w, y), strokeWidth = 2f)
            }

            // Identity diagonal line (input=output)
            val diagColor = Color.White.copy(alpha = 0.5f)
            drawLine(diagColor, start = Offset(0f, h), end = Offset(w, 0f), strokeWidth = 2f)

            // Draw the curve from bezier segments
            val path = Path()
            val firstPoint = curve.points.first()
            path.moveTo(firstPoint.x * w, (1f - firstPoint.y) * h)

            curve.createBezierSegments().forEach { segment ->
                path.cubicTo(
                    segment.controlPoint1.x * w, (1f - segment.controlPoint1.y) * h,
                    segment.controlPoint2.x * w, (1f - segment.controlPoint2.y) * h,
                    segment.endPoint.x * w, (1f - segment.endPoint.y) * h
                )
            }

            val curveColor = channel.color()

            // Draw a dark outline under the coloured stroke for visibility
            drawPath(path, color = Color.Black.copy(alpha = 0.75f), style = Stroke(width = 10f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, color = curveColor, style = Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Draw control points
            curve.points.forEach { point ->
                val px = point.x * w
                val py = (1f - point.y) * h
                // A radius of 15 under 10 leaves a 5px black ring around each coloured point.
                drawCircle(Color.Black, radius = 15f, center = Offset(px, py))
                drawCircle(curveColor, radius = 10f, center = Offset(px, py))
            }
        }
    )
}

/**
 * The label text is fixed per channel; only LIGHT uses a word, the colour channels a single
 * letter.
 */
private fun CurveChannel.label(): String {
    return when (this) {
        CurveChannel.LIGHT -> "Luce"
        CurveChannel.RED -> "R"
        CurveChannel.GREEN -> "G"
        CurveChannel.BLUE -> "B"
    }
}

/**
 * The same colour is used for the selector text, the curve stroke and the point fill.
 */
private fun CurveChannel.color(): Color {
    return when (this) {
        CurveChannel.LIGHT -> Color.White
        CurveChannel.RED -> Color.Red
        CurveChannel.GREEN -> Color.Green
        CurveChannel.BLUE -> Color.Blue
    }
}
