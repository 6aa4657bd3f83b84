/*
 * Holds the two control points and the end point of one cubic Bézier segment.
 */
package com.renvelia.koolkamera

internal data class CurveBezierSegment(
  val controlPoint1: CurvePoint,
  val controlPoint2: CurvePoint,
  val endPoint: CurvePoint,
)
