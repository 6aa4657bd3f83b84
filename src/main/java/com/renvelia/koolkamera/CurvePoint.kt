package com.renvelia.koolkamera

/**
 * A curve point: x is the input level and y the output level, both in 0..1.
 */
data class CurvePoint(
    val x: Float,
    val y: Float
)
