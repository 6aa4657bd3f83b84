/*
 * Shows a CameraX preview inside a FrameLayout, with an ImageView stacked on top that displays the
 * bitmaps the analysis pipeline returns while the tone curves are not neutral. A DisposableEffect
 * waits for the camera provider and binds Preview, the caller's ImageCapture and an ImageAnalysis
 * to the lifecycle. Its dispose step undoes that binding, clears the overlay and shuts the
 * analysis executor down. The bound Camera is kept in an AtomicReference so the pinch detector can
 * read and set zoom. Each new nonzero capturePreviewRequestId takes one snapshot of what is on
 * screen and passes it to onPreviewCaptured.
 */
package com.renvelia.koolkamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

private const val CAMERA_LOG_TAG = "KoolKameraCamera"

// Captures what is currently on screen: the filtered overlay when it is shown,
// otherwise the raw preview scaled to the container size.
private fun createVisiblePreviewSnapshot(
    previewView: PreviewView,
    filteredPreviewView: ImageView,
    cameraContainer: FrameLayout
): Bitmap? {
    // The snapshot is the size of the container. Before layout the container's size is zero, so
    // null is returned.
    val width = cameraContainer.width
    val height = cameraContainer.height
    if (width <= 0 || height <= 0) return null

    // The overlay is used only when it is visible and has a drawable. After a camera switch or a
    // return to neutral curves, the raw preview is used instead.
    if (
        filteredPreviewView.visibility == View.VISIBLE &&
        filteredPreviewView.drawable != null
    ) {
        // The canvas is filled with black first, so any area the overlay leaves transparent comes
        // out black rather than see-through.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { snapshot ->
            val canvas = Canvas(snapshot)
            canvas.drawColor(Color.BLACK)
            filteredPreviewView.draw(canvas)
        }
    }

    // PreviewView.getBitmap gives null when there is no preview frame to copy, and then no
    // snapshot is produced.
    val rawSnapshot = previewView.bitmap ?: return null
    // A bitmap that already has the container's size is returned as is, with no second copy.
    if (rawSnapshot.width == width && rawSnapshot.height == height) {
        return rawSnapshot
    }

    // The frame is scaled with filtering to exactly the container size. For example, a 1080×1440
    // frame in a 1080×1920 container becomes 1080×1920. The raw copy is recycled only if a
    // distinct bitmap came back.
    return Bitmap
        .createScaledBitmap(rawSnapshot, width, height, true)
        .also { scaledSnapshot ->
            if (scaledSnapshot !== rawSnapshot && !rawSnapshot.isRecycled) {
                rawSnapshot.recycle()
            }
        }
}

/**
 * Prefers 4:3 output sizes and lets CameraX pick automatically when none fit. Preview and
 * ImageAnalysis both build their own selector with this function.
 */
fun createFourThreeResolutionSelector(): ResolutionSelector {
    return ResolutionSelector.Builder()
        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        .build()
}

@Composable
fun CameraPreview(
    imageCapture: ImageCapture,
    toneCurves: ToneCurves,
    cameraSelector: CameraSelector,
    onCameraUnavailable: () -> Unit,
    capturePreviewRequestId: Int,
    onPreviewCaptured: (Bitmap) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set on the main thread after a successful bind and cleared on dispose. While it is null, the
    // zoom listener declines the gesture.
    val activeCamera = remember { AtomicReference<Camera?>(null) }
    
    val scaleGestureDetector = remember {
        ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Seeded from the camera's ratio when the gesture begins, then multiplied on each
            // event. Each step therefore builds on the last requested value, not on the zoom state
            // reported back.
            private var requestedZoomRatio = 1f

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val camera = activeCamera.get() ?: return false
                requestedZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val camera = activeCamera.get() ?: return false
                val zoomState = camera.cameraInfo.zoomState.value ?: return false
                // For example, a ratio of 2.0 with a scaleFactor of 1.1 becomes 2.2. With a
                // maximum of 8, a ratio of 7.5 times 1.2 is clamped to 8.
                requestedZoomRatio = (requestedZoomRatio * detector.scaleFactor).coerceIn(
                    zoomState.minZoomRatio,
                    zoomState.maxZoomRatio
                )
                camera.cameraControl.setZoomRatio(requestedZoomRatio)
                return true
            }
        })
    }
    // The analyzer and binding callbacks outlive recompositions. Reading these holders lets them
    // see the latest curves and callback without rebinding the camera.
    val currentToneCurves = rememberUpdatedState(toneCurves)
    val currentOnPreviewCaptured = rememberUpdatedState(onPreviewCaptured)
    val previewView = remember {
        PreviewView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = PreviewView.ScaleType.FIT_CENTER
            // COMPATIBLE mode renders through a TextureView, which lets the snapshot path read
            // previewView.bitmap.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    
    DisposableEffect(previewView, scaleGestureDetector) {
        // Every event is consumed so the detector receives whole gestures. The listener is removed
        // when the effect leaves.
        previewView.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            true
        }
        
        onDispose {
            previewView.setOnTouchListener(null)
        }
    }

    val filteredPreviewView = remember {
        ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // FIT_XY stretches each filtered bitmap to fill the container. The view starts hidden
            // and is neither clickable nor focusable, so touches pass through it to the preview
            // below.
            scaleType = ImageView.ScaleType.FIT_XY
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.INVISIBLE
            isClickable = false
            isFocusable = false
        }
    }

    val cameraContainer = remember {
        FrameLayout(context).apply {
            addView(previewView)
            // Added second, so the overlay draws above the preview.
            addView(filteredPreviewView)
        }
    }

    LaunchedEffect(capturePreviewRequestId) {
        // Zero means no request, so the first composition takes no snapshot. Only a change to a
        // new value starts the effect again.
        if (capturePreviewRequestId == 0) return@LaunchedEffect

        createVisiblePreviewSnapshot(
            previewView = previewView,
            filteredPreviewView = filteredPreviewView,
            cameraContainer = cameraContainer
        )?.let { snapshot ->
            currentOnPreviewCaptured.value(snapshot)
        }
    }

    // This is keyed like the binding effect below because its onDispose shuts the executor down.
    // Each rebinding, such as a camera switch, then gets a fresh one.
    val analysisExecutor = remember(lifecycleOwner, previewView, imageCapture, cameraSelector) {
        Executors.newSingleThreadExecutor()
    }

    LaunchedEffect(cameraSelector) {
        // Clearing on a camera switch keeps the old camera's filtered frame from showing over the
        // new preview.
        filteredPreviewView.visibility = View.INVISIBLE
        filteredPreviewView.setImageDrawable(null)
    }

    LaunchedEffect(toneCurves) {
        // With non-neutral curves, the overlay stays as it is until the analyzer delivers a bitmap
        // and makes it visible.
        if (toneCurves.isNeutral) {
            filteredPreviewView.visibility = View.INVISIBLE
        }
    }

    DisposableEffect(
        lifecycleOwner,
        previewView,
        imageCapture,
        analysisExecutor,
        cameraSelector
    ) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        var cameraProvider: ProcessCameraProvider? = null
        var imageAnalysis: ImageAnalysis? = null
        // Shared by the provider callback and onDispose. The flag makes callbacks queued before
        // disposal return without doing anything.
        var isDisposed = false

        cameraProviderFuture.addListener(
            {
                if (isDisposed) return@addListener

                // The flag is checked again here because the effect can be disposed between the
                // listener running and the posted block running.
                previewView.post {
                    if (isDisposed) return@post

                    try {
                        cameraProvider = cameraProviderFuture.get()
                        val availableCameraProvider = cameraProvider
                        if (
                            availableCameraProvider == null ||
                            !availableCameraProvider.hasCamera(cameraSelector)
                        ) {
                            Log.w(CAMERA_LOG_TAG, "Fotocamera richiesta non disponibile")
                            onCameraUnavailable()
                            return@post
                        }

                        // Falls back to ROTATION_0 when the view is not attached to a display. The
                        // same rotation is applied to all three use cases.
                        val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
                        imageCapture.targetRotation = rotation

                        val preview = Preview.Builder()
                            .setResolutionSelector(createFourThreeResolutionSelector())
                            .setTargetRotation(rotation)
                            .build()
                            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                        // The analyzer receives RGBA frames already rotated upright. With
                        // KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are
                        // dropped, not queued.
                        val selectedImageAnalysis = ImageAnalysis.Builder()
                            .setResolutionSelector(createFourThreeResolutionSelector())
                            .setTargetRotation(rotation)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .setOutputImageRotationEnabled(true)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                            .also {
                                imageAnalysis = it
                                it.setAnalyzer(
                                    analysisExecutor,
                                    CurvePreviewAnalyzer(
                                        curvesProvider = { currentToneCurves.value },
                                        onFilteredBitmap = { filteredBitmap ->
                                            mainExecutor.execute {
                                                // A bitmap produced just before disposal, or before
                                                // the curves turned neutral, is discarded. Otherwise
                                                // it would show the overlay again after it had been
                                                // hidden.
                                                if (isDisposed || currentToneCurves.value.isNeutral) {
                                                    return@execute
                                                }
                                                filteredPreviewView.setImageBitmap(filteredBitmap)
                                                filteredPreviewView.visibility = View.VISIBLE
                                                filteredPreviewView.invalidate()
                                            }
                                        }
                                    )
                                )
                            }

                        // Releases use cases bound by any earlier binding before the new set is
                        // bound. The returned Camera is then published for zoom.
                        cameraProvider?.unbindAll()
                        cameraProvider?.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            imageCapture,
                            selectedImageAnalysis
                        )?.let { camera ->
                            activeCamera.set(camera)
                            Log.d(
                                CAMERA_LOG_TAG,
                                if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
                                    "Fotocamera anteriore avviata"
                                } else {
                                    "Fotocamera posteriore avviata"
                                }
                            )
                        }
                    } catch (exception: Exception) {
                        // On failure the error is logged, no camera stays bound and the caller is
                        // told that the chosen camera cannot be used.
                        Log.e(CAMERA_LOG_TAG, "Errore durante l'avvio delle curve", exception)
                        onCameraUnavailable()
                    }
                }
            },
            mainExecutor
        )

        onDispose {
            // The flag is set first so pending posts and analyzer results do nothing. The analyzer
            // is cleared and the camera unbound before the executor is shut down.
            isDisposed = true
            activeCamera.set(null)
            imageAnalysis?.clearAnalyzer()
            cameraProvider?.unbindAll()
            filteredPreviewView.setImageDrawable(null)
            analysisExecutor.shutdown()
        }
    }

    // The factory returns the remembered container, so recompositions keep the same view tree and
    // the same camera binding.
    AndroidView(
        factory = { cameraContainer },
        modifier = modifier
    )
}
