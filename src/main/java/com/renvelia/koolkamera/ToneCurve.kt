/*
 * Models an editable tone curve as points sorted by x in [0, 1], with y in [0, 1], and maps inputs
 * through a cubic Hermite spline whose slopes are limited so it does not overshoot between points.
 * Instances are immutable: addPoint and movePoint return a copy, or the same instance when an edit
 * is rejected. valueAt and createBezierSegments share calculateTangents, so sampled values and
 * Bézier segments follow the same slopes. createLut samples valueAt evenly into integers 0..255.
 */
package com.renvelia.koolkamera

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class ToneCurve(
    val points: List<CurvePoint>
) {
    companion object {
        private const val MAXIMUM_POINT_COUNT = 16
        /**
         * Smallest x gap between points; it also keeps new points off the ends at x = 0 and x = 1.
         */
        private const val MINIMUM_POINT_DISTANCE = 0.025f

        fun identity(): ToneCurve = ToneCurve(
            listOf(
                CurvePoint(0f, 0f),
                CurvePoint(1f, 1f)
            )
        )
    }

    fun addPoint(x: Float, y: Float): ToneCurve {
        if (points.size >= MAXIMUM_POINT_COUNT) return this

        // For example x = 0.01 becomes 0.025, exactly the gap from a point at 0, so it is not
        // counted as nearby and is accepted.
        val normalizedX = x.coerceIn(MINIMUM_POINT_DISTANCE, 1f - MINIMUM_POINT_DISTANCE)
        val hasNearbyPoint = points.any { abs(it.x - normalizedX) < MINIMUM_POINT_DISTANCE }
        if (hasNearbyPoint) return this

        val newPoint = CurvePoint(normalizedX, y.coerceIn(0f, 1f))
        // Re-sorting keeps the order by x that the segment search in valueAt and calculateTangents
        // rely on.
        return copy(points = (points + newPoint).sortedBy { it.x })
    }

    fun movePoint(index: Int, newX: Float, newY: Float): ToneCurve {
        if (index !in points.indices) return this

        val updatedPoints = points.toMutableList()
        // The first and last points are pinned to x = 0 and x = 1, and interior points stay at
        // least the minimum gap from their neighbours, so no re-sort is needed.
        val fixedX = when (index) {
            0 -> 0f
            points.lastIndex -> 1f
            else -> {
                val previousX = updatedPoints[index - 1].x + MINIMUM_POINT_DISTANCE
                val nextX = updatedPoints[index + 1].x - MINIMUM_POINT_DISTANCE
                newX.coerceIn(previousX, nextX)
            }
        }
        updatedPoints[index] = CurvePoint(fixedX, newY.coerceIn(0f, 1f))
        return copy(points = updatedPoints)
    }

    fun valueAt(input: Float): Float {
        val clampedInput = input.coerceIn(0f, 1f)
        if (clampedInput <= points.first().x) return points.first().y
        if (clampedInput >= points.last().x) return points.last().y

        // This is the last point at or left of the input; the cap keeps startIndex + 1 valid.
        val startIndex = points
            .indexOfLast { it.x <= clampedInput }
            .coerceAtMost(points.lastIndex - 1)
        val start = points[startIndex]
        val end = points[startIndex + 1]
        val spanX = end.x - start.x
        if (spanX <= 0f) return start.y

        // Identity example: input 0.5 gives t = 0.5 and both tangents 1, so the sum is 0 + 0.125 +
        // 0.5 - 0.125 = 0.5.
        val t = (clampedInput - start.x) / spanX
        val tangents = calculateTangents()
        val startTangent = tangents[startIndex]
        val endTangent = tangents[startIndex + 1]
        val t2 = t * t
        val t3 = t2 * t

        // Una Hermite acotada evita el sobreimpulso secundario de las splines libres.
        val value = (2f * t3 - 3f * t2 + 1f) * start.y +
            (t3 - 2f * t2 + t) * spanX * startTangent +
            (-2f * t3 + 3f * t2) * end.y +
            (t3 - t2) * spanX * endTangent
        return value.coerceIn(0f, 1f)
    }

    /**
     * Control points sit at one and two thirds of each span, offset by tangent times span / 3.
     * Each segment holds only its end; its start is the previous end or the first point.
     */
    internal fun createBezierSegments(): List<CurveBezierSegment> {
        val tangents = calculateTangents()
        return points.zipWithNext().mapIndexed { segmentIndex, (start, end) ->
            val spanX = end.x - start.x
            CurveBezierSegment(
                controlPoint1 = CurvePoint(
                    x = start.x + spanX / 3f,
                    y = (start.y + tangents[segmentIndex] * spanX / 3f).coerceIn(0f, 1f)
                ),
                controlPoint2 = CurvePoint(
                    x = end.x - spanX / 3f,
                    y = (end.y - tangents[segmentIndex + 1] * spanX / 3f).coerceIn(0f, 1f)
                ),
                endPoint = end
            )
        }
    }

    fun createLut(size: Int = 256): IntArray {
        require(size >= 2)
        val result = IntArray(size)
        for (index in 0 until size) {
            // With size 256, index 128 maps to 128 / 255 ≈ 0.502, which the identity curve turns
            // into 128.
            val input = index.toFloat() / (size - 1).toFloat()
            result[index] = (valueAt(input) * 255f).roundToInt().coerceIn(0, 255)
        }
        return result
    }

    /**
     * Two points share one slope, a straight line; otherwise interior tangents are a weighted
     * harmonic mean of both secants, or zero at a peak, valley or flat side.
     */
    private fun calculateTangents(): FloatArray {
        if (points.size == 2) {
            val slope = if (points[1].x - points[0].x > 0f) {
                (points[1].y - points[0].y) / (points[1].x - points[0].x)
            } else {
                0f
            }
            return floatArrayOf(slope, slope)
        }

        val segmentCount = points.size - 1
        val spanX = FloatArray(segmentCount)
        val secant = FloatArray(segmentCount)
        for (index in 0 until segmentCount) {
            val start = points[index]
            val end = points[index + 1]
            spanX[index] = end.x - start.x
            secant[index] = if (spanX[index] > 0f) (end.y - start.y) / spanX[index] else 0f
        }

        val tangents = FloatArray(points.size)
        tangents[0] = secant[0]
        tangents[tangents.lastIndex] = secant[secant.lastIndex]
        for (index in 1 until points.lastIndex) {
            val left = secant[index - 1]
            val right = secant[index]
            if (left == 0f || right == 0f || left * right <= 0f) {
                tangents[index] = 0f
            } else {
                val leftWeight = 2f * spanX[index] + spanX[index - 1]
                val rightWeight = spanX[index] + 2f * spanX[index - 1]
                tangents[index] = (leftWeight + rightWeight) /
                    (leftWeight / left + rightWeight / right)
            }
        }

        // Flat segments flatten both ends, negative ratios are zeroed and a ratio pair longer than
        // 3 is scaled onto radius 3; a tangent changed here carries into the next segment.
        for (index in 0 until segmentCount) {
            if (abs(secant[index]) < 1e-6f) {
                tangents[index] = 0f
                tangents[index + 1] = 0f
                continue
            }

            var firstRatio = tangents[index] / secant[index]
            var secondRatio = tangents[index + 1] / secant[index]
            if (firstRatio < 0f) {
                tangents[index] = 0f
                firstRatio = 0f
            }
            if (secondRatio < 0f) {
                tangents[index + 1] = 0f
                secondRatio = 0f
            }

            val vectorLength = sqrt(firstRatio * firstRatio + secondRatio * secondRatio)
            if (vectorLength > 3f) {
                val ratio = 3f / vectorLength
                tangents[index] = ratio * firstRatio * secant[index]
                tangents[index + 1] = ratio * secondRatio * secant[index]
            }
        }

        return tangents
    }
}
