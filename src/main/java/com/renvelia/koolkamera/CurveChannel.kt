/*
 * Names the four tone curves: overall light plus one per RGB channel.
 */
package com.renvelia.koolkamera

internal enum class CurveChannel {
  LIGHT,
  RED,
  GREEN,
  BLUE,
}
