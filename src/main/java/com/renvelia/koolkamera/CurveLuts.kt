package com.renvelia.koolkamera

/**
 * One 256-entry lookup table per curve, with flags for the tables that change nothing.
 */
internal class CurveLuts(
  val light: IntArray,
  val red: IntArray,
  val green: IntArray,
  val blue: IntArray,
  val lightIsIdentity: Boolean,
  val redIsIdentity: Boolean,
  val greenIsIdentity: Boolean,
  val blueIsIdentity: Boolean,
)
