// Stand-in for the camera device (not the app's code): a back and a front camera below CameraX
// that stream a given picture as RGBA_8888 frames and hand it as a JPEG to still captures.
package com.renvelia.koolkamera.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.FlashState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureResult
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.MutableStateObservable
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.CameraOrientationUtil
import androidx.camera.core.impl.utils.futures.Futures
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture
import androidx.lifecycle.MutableLiveData
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The device's cameras, all showing [picture]; [withFrontCamera] false leaves the front one out. */
class StandInCamera(picture: File, withFrontCamera: Boolean = true) {
    private val bitmap: Bitmap = BitmapFactory.decodeFile(picture.path)
    private val size = Size(bitmap.width, bitmap.height)
    private val jpeg: ByteArray = ByteArrayOutputStream()
        .also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    private val rgba: ByteArray = IntArray(size.width * size.height)
        .also { bitmap.getPixels(it, 0, size.width, 0, 0, size.width, size.height) }
        .flatMap { listOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte(), (it ushr 24).toByte()) }
        .toByteArray()
    private val readers = ConcurrentHashMap<Surface, Reader>()
    private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }

    val back = Device("0", CameraSelector.LENS_FACING_BACK)
    val front = Device("1", CameraSelector.LENS_FACING_FRONT)
    private val devices = if (withFrontCamera) listOf(back, front) else listOf(back)

    init {
        sensor.scheduleWithFixedDelay({ devices.forEach { it.streamFrame() } }, 30, 30, TimeUnit.MILLISECONDS)
    }

    val config: CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _, _, _, _ -> Factory() }
        .setDeviceSurfaceManagerProvider { _, _, _ -> SurfaceManager() }
        .setUseCaseConfigFactoryProvider { UseCaseConfigs() }
        .build()

    private fun readerOf(surface: DeferrableSurface): Reader? =
        surface.surface.takeIf { it.isDone }?.let { readers[it.get()] }

    inner class Device(private val id: String, private val facing: Int) : CameraInternal {
        val attachedUseCases: MutableSet<UseCase> = ConcurrentHashMap.newKeySet()
        /** True makes binding to this camera fail, as on a device that cannot stream the use cases together. */
        @Volatile var refusesStreams = false
        private val activeUseCases: MutableSet<UseCase> = ConcurrentHashMap.newKeySet()
        private val state = MutableStateObservable.withInitialState(CameraInternal.State.CLOSED)
        private val zoom = MutableLiveData<ZoomState>(Zoom(MIN_ZOOM))
        private val info = Info()
        private val control = Control()

        fun streamFrame() = activeUseCases.forEach { useCase ->
            useCase.sessionConfig.repeatingCaptureConfig.surfaces.mapNotNull(::readerOf).forEach { reader ->
                reader.offer(PixelFormat.RGBA_8888, ByteBuffer.allocateDirect(rgba.size).put(rgba), 4)
            }
        }

        override fun open() = state.setState(CameraInternal.State.OPEN)
        override fun close() = state.setState(CameraInternal.State.CLOSED)
        override fun release() = Futures.immediateFuture<Void>(null)
        override fun getCameraState() = state
        override fun attachUseCases(useCases: Collection<UseCase>) = useCases.forEach {
            attachedUseCases += it
            it.onCameraControlReady()
            it.onSessionStart()
        }
        override fun detachUseCases(useCases: Collection<UseCase>) = useCases.forEach {
            it.onSessionStop()
            attachedUseCases -= it
            activeUseCases -= it
        }
        override fun getCameraControlInternal(): CameraControlInternal = control
        override fun getCameraInfoInternal(): CameraInfoInternal = info
        override fun onUseCaseActive(useCase: UseCase) { activeUseCases += useCase }
        override fun onUseCaseInactive(useCase: UseCase) { activeUseCases -= useCase }
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}

        private inner class Info : CameraInfoInternal {
            override fun getCameraId() = id
            override fun getLensFacing() = facing
            override fun getCameraCharacteristics(): Any = this
            override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
            /**
             * Registered callbacks are dropped here, so no session capture results ever reach
             * them.
             */
            override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
            override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
            override fun getCameraQuirks() = Quirks(emptyList())
            override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
            override fun getTimebase() = Timebase.UPTIME
            override fun getSupportedOutputFormats() = setOf(ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
            override fun getSupportedResolutions(format: Int) = listOf(size)
            override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
            override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
            override fun isHighSpeedSupported() = false
            override fun getSupportedHighSpeedFrameRateRanges() = emptySet<android.util.Range<Int>>()
            override fun getSupportedHighSpeedFrameRateRangesFor(size: Size) = emptySet<android.util.Range<Int>>()
            override fun getSupportedHighSpeedResolutions() = emptyList<Size>()
            override fun getSupportedHighSpeedResolutionsFor(fpsRange: android.util.Range<Int>) = emptyList<Size>()
            override fun getSensorRect() = Rect(0, 0, size.width, size.height)
            override fun isPreviewStabilizationSupported() = false
            override fun isVideoStabilizationSupported() = false
            override fun getSensorRotationDegrees() = 0
            override fun getSensorRotationDegrees(relativeRotation: Int) = CameraOrientationUtil.getRelativeImageRotation(
                CameraOrientationUtil.surfaceRotationToDegrees(relativeRotation), 0, facing == CameraSelector.LENS_FACING_BACK
            )
            override fun hasFlashUnit() = false
            /**
             * Torch state is fixed at OFF here, and nothing this stub does ever changes it.
             */
            override fun getTorchState(): LiveData<Int> = MutableLiveData(TorchState.OFF)
            override fun getZoomState(): LiveData<ZoomState> = zoom
            override fun getExposureState(): ExposureState = Exposure
            /**
             * This always reports OPEN, even while the device's own state above is CLOSED, unlike
             * CameraX's real camera state, which follows the camera opening and closing.
             */
            override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
            override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
        }

        private inner class Control : CameraControlInternal {
            private var flash = 0
            private var zslDisabled = false

            override fun getFlashMode() = flash
            override fun setFlashMode(flashMode: Int) { flash = flashMode }
            override fun addZslConfig(sessionConfigBuilder: SessionConfig.Builder) {}
            override fun clearZslConfig() {}
            override fun setZslDisabledByUserCaseConfig(disabled: Boolean) { zslDisabled = disabled }
            override fun isZslDisabledByByUserCaseConfig() = zslDisabled
            override fun getSessionConfig(): SessionConfig = SessionConfig.defaultEmptySessionConfig()
            override fun addInteropConfig(config: Config) {}
            override fun clearInteropConfig() {}
            override fun getInteropConfig(): Config = OptionsBundle.emptyBundle()
            /**
             * Without a flash unit, the Camera2 implementation fails this future with
             * IllegalStateException; this stub always succeeds and leaves the torch state OFF.
             */
            override fun enableTorch(torch: Boolean) = Futures.immediateFuture<Void>(null)
            /**
             * No focusing or metering runs here; the empty result reports that focus did not
             * succeed.
             */
            override fun startFocusAndMetering(action: FocusMeteringAction) = Futures.immediateFuture(FocusMeteringResult.emptyInstance())
            override fun cancelFocusAndMetering() = Futures.immediateFuture<Void>(null)
            /**
             * Linear zoom is accepted but ignored here, so the zoom state does not change; only
             * setZoomRatio updates it.
             */
            override fun setLinearZoom(linearZoom: Float) = Futures.immediateFuture<Void>(null)
            /**
             * The Camera2 implementation fails this with IllegalArgumentException when exposure
             * compensation is unsupported, as it is here; this stub succeeds with 0 for any value.
             */
            override fun setExposureCompensationIndex(value: Int) = Futures.immediateFuture(0)
            override fun setZoomRatio(ratio: Float) =
                if (ratio in MIN_ZOOM..MAX_ZOOM) Futures.immediateFuture<Void>(null).also { zoom.postValue(Zoom(ratio)) }
                else Futures.immediateFailedFuture(IllegalArgumentException("zoom $ratio outside $MIN_ZOOM..$MAX_ZOOM"))

            /**
             * Every still capture here gets the same JPEG of the picture on the sensor thread,
             * whatever the flash mode or capture mode, with an empty capture result.
             */
            override fun submitStillCaptureRequests(
                captureConfigs: List<CaptureConfig>, captureMode: Int, flashType: Int
            ): ListenableFuture<List<Void?>> = CallbackToFutureAdapter.getFuture { completer ->
                sensor.execute {
                    captureConfigs.forEach { capture ->
                        capture.cameraCaptureCallbacks.forEach { it.onCaptureStarted(capture.id) }
                        capture.surfaces.mapNotNull(::readerOf).forEach {
                            it.offer(ImageFormat.JPEG, ByteBuffer.allocateDirect(jpeg.size).put(jpeg), 0)
                        }
                        val result = CameraCaptureResult.EmptyCameraCaptureResult()
                        capture.cameraCaptureCallbacks.forEach { it.onCaptureCompleted(capture.id, result) }
                    }
                    completer.set(captureConfigs.map { null })
                }
                "stand-in still capture"
            }
        }
    }

    private data class Zoom(private val ratio: Float) : ZoomState {
        override fun getZoomRatio() = ratio
        override fun getMinZoomRatio() = MIN_ZOOM
        override fun getMaxZoomRatio() = MAX_ZOOM
        override fun getLinearZoom() = (ratio - MIN_ZOOM) / (MAX_ZOOM - MIN_ZOOM)
    }

    private object Exposure : ExposureState {
        override fun getExposureCompensationIndex() = 0
        override fun getExposureCompensationRange() = android.util.Range(0, 0)
        override fun getExposureCompensationStep(): android.util.Rational = android.util.Rational.ZERO
        override fun isExposureCompensationSupported() = false
    }

    private inner class Factory : CameraFactory, CameraCoordinator {
        private var activeInfos = emptyList<CameraInfo>()
        private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED

        override fun getCamera(cameraId: String): CameraInternal = devices.first { it.cameraInfoInternal.cameraId == cameraId }
        override fun getAvailableCameraIds() = devices.map { it.cameraInfoInternal.cameraId }.toSet()
        override fun getCameraCoordinator() = this
        override fun getCameraManager(): Any? = null
        override fun getCameraPresenceSource() =
            ConstantObservable.withValue(devices.map { CameraIdentifier.create(it.cameraInfoInternal.cameraId) })
        override fun onCameraIdsUpdated(cameraIds: List<String>) {}
        override fun shutdown() { sensor.shutdownNow() }

        override fun getConcurrentCameraSelectors() = emptyList<List<CameraSelector>>()
        override fun getActiveConcurrentCameraInfos() = activeInfos
        override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) { activeInfos = cameraInfos }
        override fun getPairedConcurrentCameraId(cameraId: String): String? = null
        override fun getCameraOperatingMode() = mode
        override fun setCameraOperatingMode(cameraOperatingMode: Int) { mode = cameraOperatingMode }
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun onCamerasUpdated(cameraIds: List<String>) {}
    }

    private inner class SurfaceManager : CameraDeviceSurfaceManager {
        override fun transformSurfaceConfig(
            cameraMode: Int, cameraId: String, imageFormat: Int, size: Size, streamUseCase: androidx.camera.core.impl.StreamUseCase
        ) = SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW, streamUseCase)

        override fun getSuggestedStreamSpecs(
            cameraMode: Int, cameraId: String, existingSurfaces: List<androidx.camera.core.impl.AttachedSurfaceInfo>,
            newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>,
            isPreviewStabilizationOn: Boolean, hasVideoCapture: Boolean, isFeatureComboInvocation: Boolean,
            findMaxSupportedFrameRate: Boolean
        ): SurfaceStreamSpecQueryResult {
            // With refusesStreams set, this throws IllegalArgumentException, so binding to this
            // camera fails.
            require(!devices.first { it.cameraInfoInternal.cameraId == cameraId }.refusesStreams) { "No supported surface combination" }
            return SurfaceStreamSpecQueryResult(
                newUseCaseConfigsSupportedSizeMap.keys.associateWith { StreamSpec.builder(size).build() },
                existingSurfaces.associateWith { StreamSpec.builder(size).build() },
                30
            )
        }

        override fun onCamerasUpdated(cameraIds: List<String>) {}
    }

    private inner class UseCaseConfigs : UseCaseConfigFactory {
        override fun getConfig(captureType: UseCaseConfigFactory.CaptureType, captureMode: Int): Config {
            val config = MutableOptionsBundle.create()
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.Builder().build())
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.Builder().build())
            // These unpackers do nothing, so options set on a use case are never copied into its
            // session or capture config.
            config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
            config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
            val readerProvider = ImageReaderProxyProvider { width, height, format, maxImages, _ ->
                Reader(width, height, format, maxImages).also { readers[it.surface] = it }
            }
            when (captureType) {
                UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS ->
                    config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readerProvider)
                UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE ->
                    config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readerProvider)
                else -> {}
            }
            return OptionsBundle.from(config)
        }
    }

    /** The reader behind one use case's surface: images wait in a queue, at most maxImages open. */
    private inner class Reader(
        private val width: Int, private val height: Int, private val format: Int, private val maxImages: Int
    ) : ImageReaderProxy {
        private val output = Surface(SurfaceTexture(false))
        private val queue = ArrayDeque<ImageProxy>()
        private var openImages = 0
        private var listener: ImageReaderProxy.OnImageAvailableListener? = null
        private var executor: Executor? = null

        fun offer(imageFormat: Int, buffer: ByteBuffer, pixelStride: Int) {
            val (listener, executor) = synchronized(this) {
                // When maxImages images are queued or still open, this stub silently drops the
                // frame; android.media.ImageReader instead throws IllegalStateException when more
                // than maxImages images are acquired.
                if (openImages >= maxImages) return
                openImages++
                queue.addLast(Image(imageFormat, buffer.rewind() as ByteBuffer, pixelStride) { synchronized(this) { openImages-- } })
                listener to executor
            }
            executor?.execute { listener?.onImageAvailable(this) }
        }

        override fun acquireLatestImage(): ImageProxy? = synchronized(this) {
            while (queue.size > 1) queue.removeFirst().close()
            queue.removeFirstOrNull()
        }
        override fun acquireNextImage(): ImageProxy? = synchronized(this) { queue.removeFirstOrNull() }
        override fun close() {
            readers.remove(output)
            synchronized(this) { while (queue.isNotEmpty()) queue.removeFirst().close() }
            output.release()
        }
        override fun getHeight(): Int = height
        override fun getWidth(): Int = width
        override fun getImageFormat(): Int = format
        override fun getMaxImages(): Int = maxImages
        override fun getSurface(): Surface = output
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            synchronized(this) { this.listener = listener; this.executor = executor }
        }
        override fun clearOnImageAvailableListener() {
            synchronized(this) { listener = null; executor = null }
        }
    }

    private inner class Image(
        private val format: Int, private val data: ByteBuffer, private val stride: Int, private val onClose: () -> Unit
    ) : ImageProxy {
        private var crop = Rect(0, 0, size.width, size.height)
        /**
         * Every image has rotation 0, an identity matrix and an unknown flash state.
         */
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), FlashState.UNKNOWN)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride * size.width
            override fun getPixelStride() = stride
            override fun getBuffer() = data
        }

        override fun close() = onClose()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, size.width, size.height) }
        override fun getFormat() = format
        override fun getHeight() = size.height
        override fun getWidth() = size.width
        override fun getPlanes() = arrayOf(plane)
        override fun getImageInfo(): ImageInfo = info
        /**
         * Images here have no underlying android.media.Image, so code that needs it gets null.
         */
        override fun getImage(): android.media.Image? = null
    }

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f
    }
}
