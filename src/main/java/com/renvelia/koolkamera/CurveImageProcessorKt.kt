@file:JvmName("CurveImageProcessorKt")

package com.renvelia.koolkamera

/**
 * Rows handled per getPixels/setPixels pass; a larger value uses a bigger pixel buffer.
 */
internal const val PROCESSING_BLOCK_ROWS = 64
