package com.renvelia.koolkamera

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Applies the current curves to each analysis frame and hands on the filtered bitmap.
 */
internal class CurvePreviewAnalyzer(
    private val curvesProvider: () -> ToneCurves,
    private val onFilteredBitmap: (Bitmap) -> Unit
) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        // The frame is closed on every path, so CameraX can deliver the next one.
        image.use {
            onFilteredBitmap(CurveImageProcessor.applyToBitmap(it.toBitmap(), curvesProvider()))
        }
    }
}
