/*
 * Applies tone curves to colours by turning each curve into a lookup table and remapping pixel
 * values. applyToBitmap builds the tables once through createLuts, then moves the bitmap through
 * one reused buffer in blocks of rows, sending each pixel to applyToArgb. That function first runs
 * the light curve on BT.709 luminance, keeping each channel's offset from luminance as far as the
 * 0–255 range allows, and then applies the per-channel tables. Tables found to be identity are
 * skipped at every step.
 */
@file:JvmName("CurveImageProcessorKt")

package com.renvelia.koolkamera

import android.graphics.Bitmap

/**
 * Rows handled per getPixels/setPixels call; it bounds the buffer to width × 64 ints instead of a
 * whole frame.
 */
internal const val PROCESSING_BLOCK_ROWS = 64

internal object CurveImageProcessor {

  fun createLuts(curves: ToneCurves): CurveLuts {
    val lightLut = curves.light.createLut()
    val redLut = curves.red.createLut()
    val greenLut = curves.green.createLut()
    val blueLut = curves.blue.createLut()
    // Identity flags are computed once here so the per-pixel code can skip lookups that would only
    // return their input.
    return CurveLuts(
      light = lightLut,
      red = redLut,
      green = greenLut,
      blue = blueLut,
      lightIsIdentity = lightLut.isIdentityLut(),
      redIsIdentity = redLut.isIdentityLut(),
      greenIsIdentity = greenLut.isIdentityLut(),
      blueIsIdentity = blueLut.isIdentityLut(),
    )
  }

  fun applyToArgb(
    red: Int,
    green: Int,
    blue: Int,
    alpha: Int,
    luts: CurveLuts,
  ): Int {
    // The luminance step runs before the per-channel tables, so the channel curves see the
    // light-adjusted values.
    val lightApplied =
      if (!luts.lightIsIdentity) {
        val lit = applyLightCurve(red, green, blue, luts.light)
        ((lit shr 16) and 0xFF) to (((lit shr 8) and 0xFF) to (lit and 0xFF))
      } else {
        red to (green to blue)
      }
    val (lightRed, rest) = lightApplied
    val (lightGreen, lightBlue) = rest
    val resultRed = if (!luts.redIsIdentity) luts.red[lightRed] else lightRed
    val resultGreen = if (!luts.greenIsIdentity) luts.green[lightGreen] else lightGreen
    val resultBlue = if (!luts.blueIsIdentity) luts.blue[lightBlue] else lightBlue

    return (alpha shl 24) or
      (resultRed shl 16) or
      (resultGreen shl 8) or
      resultBlue
  }

  fun applyToBitmap(
    sourceBitmap: Bitmap,
    curves: ToneCurves,
  ): Bitmap {
    // The source is reused only when it is already mutable ARGB_8888, in which case it is changed
    // in place and returned; otherwise a mutable copy is made.
    val workingBitmap =
      if (sourceBitmap.config == Bitmap.Config.ARGB_8888 && sourceBitmap.isMutable) {
        sourceBitmap
      } else {
        sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
          ?: error("Impossibile creare la Bitmap modificabile")
      }

    val width = workingBitmap.width
    val height = workingBitmap.height
    val pixels = IntArray(width * minOf(PROCESSING_BLOCK_ROWS, height))
    val luts = createLuts(curves)

    var startY = 0
    while (startY < height) {
      // The last block may be shorter: for example, a height of 150 gives blocks of 64, 64 and 22
      // rows.
      val blockHeight = minOf(PROCESSING_BLOCK_ROWS, height - startY)
      val pixelCount = width * blockHeight

      workingBitmap.getPixels(pixels, 0, width, 0, startY, width, blockHeight)
      for (index in 0 until pixelCount) {
        val pixel = pixels[index]
        pixels[index] =
          applyToArgb(
            red = (pixel ushr 16) and 0xFF,
            green = (pixel ushr 8) and 0xFF,
            blue = pixel and 0xFF,
            alpha = (pixel ushr 24) and 0xFF,
            luts = luts,
          )
      }
      workingBitmap.setPixels(pixels, 0, width, 0, startY, width, blockHeight)

      startY += blockHeight
    }

    return workingBitmap
  }

  private fun applyLightCurve(
    red: Int,
    green: Int,
    blue: Int,
    lightLut: IntArray,
  ): Int {
    // ITU-R BT.709 in fixed point, con arrotondamento per evitare un bias verso il basso.
    val sourceLuminance =
      ((red * 2126) + (green * 7152) + (blue * 722) + 5_000) / 10_000
    val targetLuminance = lightLut[sourceLuminance]
    // When the curve leaves luminance unchanged, no rescaling is needed, so the original colour is
    // kept exactly.
    if (targetLuminance == sourceLuminance) {
      return (red shl 16) or (green shl 8) or blue
    }

    val deltaRed = red - sourceLuminance
    val deltaGreen = green - sourceLuminance
    val deltaBlue = blue - sourceLuminance

    // Shrinks the offsets from luminance just enough that no channel leaves 0–255 around the new
    // luminance; for example, a target of 200 with a red offset of +100 limits scale to 55/100 =
    // 0.55.
    var scale = 1f
    if (deltaRed > 0) {
      scale = minOf(scale, (255 - targetLuminance).toFloat() / deltaRed)
    } else if (deltaRed < 0) {
      scale = minOf(scale, targetLuminance.toFloat() / -deltaRed)
    }
    if (deltaGreen > 0) {
      scale = minOf(scale, (255 - targetLuminance).toFloat() / deltaGreen)
    } else if (deltaGreen < 0) {
      scale = minOf(scale, targetLuminance.toFloat() / -deltaGreen)
    }
    if (deltaBlue > 0) {
      scale = minOf(scale, (255 - targetLuminance).toFloat() / deltaBlue)
    } else if (deltaBlue < 0) {
      scale = minOf(scale, targetLuminance.toFloat() / -deltaBlue)
    }
    scale = scale.coerceIn(0f, 1f)

    // toInt() truncates toward zero, so a positive fractional result rounds down before clamping.
    val newRed = (targetLuminance + deltaRed * scale).toInt().coerceIn(0, 255)
    val newGreen = (targetLuminance + deltaGreen * scale).toInt().coerceIn(0, 255)
    val newBlue = (targetLuminance + deltaBlue * scale).toInt().coerceIn(0, 255)
    return (newRed shl 16) or (newGreen shl 8) or newBlue
  }

  private fun IntArray.isIdentityLut(): Boolean {
    for (index in indices) {
      if (this[index] != index) {
        return false
      }
    }
    return true
  }
}
