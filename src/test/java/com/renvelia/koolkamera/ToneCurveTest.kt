/*
 * Unit tests for ToneCurve and ToneCurves, run on the JVM. They cover point insertion order,
 * minimum spacing and the point cap, how points move, LUT values, and when a set of curves counts
 * as neutral.
 */
package com.renvelia.koolkamera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules of the curves editor that the overlay's taps and drags rest on.
class ToneCurveTest {

    @Test
    fun addPointKeepsOrderSpacingAndTheSixteenPointLimit() {
        val curve = ToneCurve.identity().addPoint(0.5f, 0.8f)
        assertEquals(listOf(CurvePoint(0f, 0f), CurvePoint(0.5f, 0.8f), CurvePoint(1f, 1f)), curve.points)
        // 0.51 is too close to the existing 0.5, so the same instance comes back unchanged.
        assertSame(curve, curve.addPoint(0.51f, 0.1f))

        var full = ToneCurve.identity()
        // The tries run at x 0.045, 0.09 … 0.9, all far enough apart, so the result shows the cap:
        // 16 points, two ends plus 14 inner.
        for (step in 1..20) full = full.addPoint(step * 0.045f, 0.5f)
        assertEquals(16, full.points.size)
        assertEquals(full.points.sortedBy { it.x }, full.points)
    }

    @Test
    fun movePointKeepsEndpointsVerticalAndInnerPointsBetweenNeighbours() {
        val curve = ToneCurve.identity().addPoint(0.5f, 0.5f)
        // Endpoints keep their x, so moving point 0 to x 0.3 changes only its y.
        assertEquals(CurvePoint(0f, 0.2f), curve.movePoint(0, 0.3f, 0.2f).points[0])
        assertEquals(CurvePoint(1f, 0.9f), curve.movePoint(2, 0.2f, 0.9f).points[2])
        // The inner point is held 0.025 short of its right neighbour at 1, and y 2 is clamped to
        // 1.
        assertEquals(CurvePoint(0.975f, 1f), curve.movePoint(1, 0.99f, 2f).points[1])
    }

    @Test
    fun lutFollowsTheCurveAndOnlyTheTwoPointIdentityIsNeutral() {
        assertEquals((0..255).toList(), ToneCurve.identity().createLut().toList())
        val lifted = ToneCurve.identity().addPoint(0.5f, 0.8f)
        // Input 128 is about 0.5, which maps to 0.8, and 0.8 × 255 = 204, within 1.
        assertEquals(204.0, lifted.createLut()[128].toDouble(), 1.0)
        assertTrue(ToneCurves.identity().isNeutral)
        val edited = ToneCurves.identity().updateCurve(CurveChannel.RED, lifted)
        assertEquals(lifted, edited.red)
        assertFalse(edited.isNeutral)
        // An extra point on the diagonal maps every level the same, but the curve is still not
        // neutral.
        assertFalse(ToneCurves.identity().updateCurve(CurveChannel.BLUE, ToneCurve.identity().addPoint(0.5f, 0.5f)).isNeutral)
    }
}
