/*
 * Robolectric tests that run MainActivity end to end with StandInCamera installed as
 * ProcessCameraProvider's configuration, streaming a PNG of a generated gradient. Each test calls
 * start() and waits until the back camera has Preview, ImageCapture and ImageAnalysis attached. It
 * then acts through Compose nodes found by their text, or through raw touch events, and checks the
 * camera's attached use cases, its zoom state, the filtered overlay ImageView, MediaStore rows and
 * toasts. Expected images come from CurveImageProcessor.applyToBitmap on the same picture. Camera
 * work finishes off the test thread, so every check polls with waitUntil, which idles the main
 * looper between tries.
 */
package com.renvelia.koolkamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.os.Environment
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.renvelia.koolkamera.stubs.ShadowImageProcessingUtil
import com.renvelia.koolkamera.stubs.StandInCamera
import com.renvelia.koolkamera.stubs.answerPermissionDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/**
 * Every test in the class runs with ShadowImageProcessingUtil installed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageProcessingUtil::class])
class CameraJobsTest {

    /**
     * The empty rule launches no activity, so start() can configure the camera provider before it
     * launches MainActivity itself.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    // A 64x48 gradient, saved as PNG for the stand-in camera to stream.
    private val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        // Red runs 0..252 across x, green runs 0..235 down y, and blue runs 255..129 across x, so
        // every channel stays inside 0..255 and no clamping happens.
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, Color.rgb(x * 4, y * 5, 255 - x * 2))
    }
    private val pictureFile = File.createTempFile("picture", ".png").apply {
        deleteOnExit()
        // PNG is lossless and ignores the quality argument, so decoding pictureFile gives back
        // exactly `picture`'s pixels.
        outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    /**
     * camera, scenario and activity are set only by start(); any helper that runs before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var camera: StandInCamera
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    // Installs the stand-in camera, starts MainActivity and grants CAMERA through the system dialog's result.
    private fun start(withFrontCamera: Boolean = true) {
        camera = StandInCamera(pictureFile, withFrontCamera)
        // The configuration must be in place before the activity first asks ProcessCameraProvider
        // for its instance, so this call comes before launch.
        ProcessCameraProvider.configureInstance(camera.config)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // The click makes the app start the permission request, which answerPermissionDialog then
        // reads as the next activity started for a result, so the click must come first.
        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(activity, allow = true)
        composeRule.waitForIdle()
    }

    @After
    fun stop() {
        // Closing the scenario destroys the activity. Shutting the provider down and waiting for
        // the returned future to finish lets the next test's start() configure it again.
        scenario.close()
        val shutdown = ProcessCameraProvider.shutdown()
        waitUntil { shutdown.isDone }
    }

    /**
     * Polls for up to 5 s of wall time. Robolectric runs main-looper tasks only when the looper is
     * idled, and the 10 ms sleep gives camera executors time to move. A condition that is already
     * true returns without idling, and a timeout throws IllegalStateException("timed out").
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Lets a fixed stretch of wall time pass while still running main-looper tasks, for cases
     * where the test can only check that nothing changed, such as a pinch settling or the overlay
     * staying hidden.
     */
    private fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Clicks and lets Compose recompose, which needs its frame clock (idle() alone does not advance it).
    private fun click(text: String) {
        composeRule.onNodeWithText(text).performClick()
        composeRule.waitForIdle()
    }

    /**
     * Use cases are compared by class, so a fresh binding with new instances still equals
     * threeUseCases; assertSwitchComesBackToTheBackCamera compares the instances separately.
     */
    private fun boundUseCases(device: StandInCamera.Device) = device.attachedUseCases.map { it::class }.toSet()

    private val threeUseCases = setOf(Preview::class, ImageCapture::class, ImageAnalysis::class)

    /**
     * The !! throws NullPointerException until the camera screen with its PreviewView is shown,
     * which means permission must already be granted.
     */
    private fun previewView() = activity.window.decorView.findPreview()!!

    /**
     * The filtered overlay is taken to be the second child of the PreviewView's parent.
     */
    private fun filteredOverlay() = (previewView().parent as ViewGroup).getChildAt(1) as ImageView

    // The shown curve graph's left, top and side in px: the reset button's row starts at its bottom
    // and ends at its right, the channel buttons sit 8 dp above it.
    private fun graphBounds(): Triple<Float, Float, Float> {
        val reset = composeRule.onNodeWithText("Reimposta").getBoundsInRoot()
        val channels = composeRule.onNodeWithText("Luce").getBoundsInRoot()
        val density = activity.resources.displayMetrics.density
        val bottom = reset.top.value * density
        val side = bottom - (channels.bottom + 8.dp).value * density
        return Triple(reset.right.value * density - side, bottom - side, side)
    }

    // The whole pixel nearest the graph's (x, y), and the curve value that the app reads there.
    private fun graphPixel(x: Float, y: Float): Pair<Offset, CurvePoint> {
        val (left, top, side) = graphBounds()
        // Screen y grows downward, so y is flipped. With left 100.5, top 300 and side 484, x 0.25
        // gives 221.5, which is truncated to 221. y 0.75 gives 421.
        val pixel = Offset((left + side * x).toInt().toFloat(), (top + side * (1f - y)).toInt().toFloat())
        // The value is recomputed from the truncated pixel, for example (221 − 100.5)/484 ≈ 0.249,
        // so the expected curve holds exactly what the app reads from that touch rather than the
        // requested 0.25.
        return pixel to CurvePoint((pixel.x - left) / side, 1f - (pixel.y - top) / side)
    }

    // Taps the shown graph at (x, y) of its size; returns the identity curve with the point the tap adds.
    private fun addPoint(x: Float, y: Float): ToneCurve {
        val (pixel, value) = graphPixel(x, y)
        composeRule.onRoot().performTouchInput { click(pixel) }
        composeRule.waitForIdle()
        // The expected curve is built on identity and never read from the app. This holds only
        // when the shown channel still has its two-point identity curve before the tap.
        return identity.addPoint(value.x, value.y)
    }

    // Drags on the shown graph from `from` to (x, y); returns the value where the finger is lifted.
    private fun drag(from: CurvePoint, x: Float, y: Float): CurvePoint {
        val start = graphPixel(from.x, from.y).first
        val (end, value) = graphPixel(x, y)
        // The drag is one down, one move to the end pixel and one up, and the returned value is
        // the one at the end pixel.
        composeRule.onRoot().performTouchInput { down(start); moveTo(end); up() }
        composeRule.waitForIdle()
        return value
    }

    // Opens the Curve overlay and taps the Luce graph at (0.25, 0.75); returns the curve the tap makes.
    private fun addLightCurvePoint(): ToneCurve {
        // "Curve" toggles the overlay, so this helper must be called while the overlay is closed,
        // or it will close the overlay instead.
        click("Curve")
        return addPoint(0.25f, 0.75f)
    }

    private val identity = ToneCurve.identity()

    @Test
    fun bindsPreviewCaptureAndAnalysisToTheBackCameraAndFramesReachTheAnalyzer() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        assertTrue(camera.front.attachedUseCases.isEmpty())

        // A curve point makes the preview filtered, and only then does the overlay get frames from
        // the analyzer.
        addLightCurvePoint()
        waitUntil { filteredOverlay().visibility == View.VISIBLE && filteredOverlay().drawable != null }
        val frame = (filteredOverlay().drawable as BitmapDrawable).bitmap
        // Frames keep the streamed picture's 64×48 size, which shows they came from the
        // ImageAnalysis path.
        assertEquals(picture.width to picture.height, frame.width to frame.height)
    }

    @Test
    fun switchBindsTheFrontCameraAndBack() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        click("Cambia")
        // Both sides are checked, so a moment when both cameras are bound does not pass the test.
        waitUntil { boundUseCases(camera.front) == threeUseCases && camera.back.attachedUseCases.isEmpty() }
        click("Cambia")
        waitUntil { boundUseCases(camera.back) == threeUseCases && camera.front.attachedUseCases.isEmpty() }
    }

    // A new Preview and ImageAnalysis on the back camera after the switch show that it was bound again.
    private fun assertSwitchComesBackToTheBackCamera() {
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        // The set holds the attached instances, so the later wait passes only after a new binding
        // and never on the first one still being in place.
        val firstBinding = camera.back.attachedUseCases.toSet()
        click("Cambia")
        waitUntil { boundUseCases(camera.back) == threeUseCases && camera.back.attachedUseCases != firstBinding }
        assertTrue(camera.front.attachedUseCases.isEmpty())
    }

    @Test
    fun switchWithoutAFrontCameraComesBackToTheBackCamera() {
        // With no front camera, the switch has nowhere to go and must come back to the back
        // camera.
        start(withFrontCamera = false)
        assertSwitchComesBackToTheBackCamera()
    }

    @Test
    fun switchToAFrontCameraThatFailsToBindComesBackToTheBackCamera() {
        start()
        // The refusal is set after start(), so the first back binding succeeds and only the switch
        // to the front fails.
        camera.front.refusesStreams = true
        assertSwitchComesBackToTheBackCamera()
    }

    // Two fingers on the preview, from span `from` to span `to` in ten moves.
    private fun pinch(from: Float, to: Float) {
        val view = previewView()
        val centerX = view.width / 2f
        val centerY = view.height / 2f
        val downTime = SystemClock.uptimeMillis()
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // The two fingers sit on a horizontal line through the view's centre, ±span/2 from it, and
        // each event is timed 20 ms after the previous one from downTime.
        fun send(action: Int, span: Float, step: Int) {
            val coords = Array(2) { index ->
                MotionEvent.PointerCoords().apply { x = centerX + (if (index == 0) -span else span) / 2; y = centerY; pressure = 1f; size = 1f }
            }
            // ACTION_DOWN and the final ACTION_UP carry only pointer 0, and every other event
            // carries both pointers.
            val pointers = if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) 1 else 2
            val event = MotionEvent.obtain(downTime, downTime + step * 20L, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        // This puts pointer index 1 into the action's pointer-index bits, so that POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        val pointer1 = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, from, 0)
        send(MotionEvent.ACTION_POINTER_DOWN or pointer1, from, 1)
        // The span moves linearly in ten steps. For 200→400, step 5 gives a span of 300.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, step + 1)
        send(MotionEvent.ACTION_POINTER_UP or pointer1, to, 12)
        send(MotionEvent.ACTION_UP, to, 13)
        // Time for the zoom request to reach the camera through the main looper.
        waitFor(100)
    }

    @Test
    fun pinchOnThePreviewZoomsWithinTheCameraRange() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        // This reads the current LiveData value each time it is called; !! fails if no zoom state
        // was posted.
        val zoom = { camera.back.cameraInfo.zoomState.value!!.zoomRatio }
        assertEquals(1f, zoom(), 0f)

        // The span doubles from 200 to 400, and the check accepts a ratio above 1.5 and up to 2.
        pinch(200f, 400f)
        assertTrue("zoom ${zoom()}", zoom() > 1.5f && zoom() <= 2f)
        // A tenfold span would go past the camera's range, so the ratio must stop exactly at
        // MAX_ZOOM; the tenfold shrink after it must stop at MIN_ZOOM.
        pinch(200f, 2000f)
        assertEquals(StandInCamera.MAX_ZOOM, zoom(), 0f)
        pinch(2000f, 200f)
        assertEquals(StandInCamera.MIN_ZOOM, zoom(), 0f)
    }

    // Waits for the filtered overlay and checks that it shows the picture through the curves.
    private fun assertOverlayShows(curves: ToneCurves) {
        // The file is decoded again instead of using `picture`, so the expected image goes through
        // the same PNG decode as the streamed frames.
        val expected = CurveImageProcessor.applyToBitmap(BitmapFactory.decodeFile(pictureFile.path), curves)
        // A frame filtered just before the curve changed may still be shown for a moment.
        waitUntil {
            // sameAs needs equal size, config and every pixel. The drawable cast is nullable
            // because the overlay may have no image yet.
            filteredOverlay().visibility == View.VISIBLE &&
                (filteredOverlay().drawable as BitmapDrawable?)?.bitmap?.sameAs(expected) == true
        }
    }

    @Test
    fun curveEditorTogglesAndItsTapsDragsChannelsAndResetEditTheShownCurve() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        click("Curve")
        // The title is hidden while the curve overlay is open.
        composeRule.onNodeWithText("KoolKamera").assertDoesNotExist()

        // Luce: a tap adds a point, a drag moves it, a drag from near the black point lifts that
        // point straight up however far sideways the finger goes.
        val added = addPoint(0.25f, 0.75f).points[1]
        val moved = drag(added, 0.6f, 0.5f)
        val black = drag(CurvePoint(0.02f, 0.02f), 0.5f, 0.3f)
        // The black point keeps x 0 and takes only the dragged y. The inner point is where the
        // first drag ended.
        val light = ToneCurve(listOf(CurvePoint(0f, black.y), moved, CurvePoint(1f, 1f)))
        // R shows its own straight line: a tap where the Luce point now sits adds a point to R.
        click("R")
        val red = addPoint(0.6f, 0.5f)
        // Three points show that R started from its own identity curve and that the tap added a
        // point instead of grabbing the Luce point at that spot.
        assertEquals(3, red.points.size)
        assertOverlayShows(ToneCurves(light, red, identity, identity))

        // "Reimposta" resets only the shown channel R, so the Luce curve stays in the expected
        // result.
        click("Reimposta")
        assertOverlayShows(ToneCurves(light, identity, identity, identity))
        // Clicking "Curve" again closes the overlay, and the title comes back.
        click("Curve")
        composeRule.onNodeWithText("Luce").assertDoesNotExist()
        composeRule.onNodeWithText("KoolKamera").assertIsDisplayed()
    }

    @Test
    fun curvesFromTheOverlayFilterThePreviewUntilReset() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        assertOverlayShows(ToneCurves(addLightCurvePoint(), identity, identity, identity))

        click("Reimposta")
        // Once every curve is identity again, the overlay hides. waitFor(300) and the assert after
        // it show that no late frame makes it visible again.
        waitUntil { filteredOverlay().visibility != View.VISIBLE }
        waitFor(300)
        assertTrue(filteredOverlay().visibility != View.VISIBLE)
    }

    private fun shutter() = composeRule.onNode(shutterButton)

    private class SavedPhoto(val uri: Uri, val name: String, val relativePath: String, val pending: Int)

    /**
     * The query takes every image in external storage, so after one capture the list should hold
     * just that capture. Columns are read by index in the order they are listed.
     */
    private fun savedPhotos(): List<SavedPhoto> {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        return activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            // The sequence ends when moveToNext returns false, and `use` closes the cursor after
            // toList has read every row.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                SavedPhoto(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)),
                    row.getString(1), row.getString(2), row.getInt(3))
            }.toList()
        }
    }

    // Presses the shutter, waits for the toast that ends the capture and checks the shutter is enabled again.
    private fun shoot(expectedToast: String) {
        shutter().performClick()
        // The toast marks the end of the capture, whether it saved or failed.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        composeRule.waitForIdle()
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast())
        shutter().assertIsEnabled()
    }

    // The one photo in MediaStore, checked for its name, folder and finished state, decoded.
    private fun savedPicture(): Bitmap {
        // single() fails if there is no photo or more than one.
        val photo = savedPhotos().single()
        // The name must be KoolKamera_, eight digits, an underscore, six digits and .jpg.
        assertTrue(photo.name, photo.name.matches(Regex("KoolKamera_\\d{8}_\\d{6}\\.jpg")))
        // The trailing slash is trimmed so the folder compares the same with or without one.
        // IS_PENDING 0 means the entry is finished and visible to other apps.
        assertEquals("Pictures/KoolKamera" to 0, photo.relativePath.trimEnd('/') to photo.pending)
        return activity.contentResolver.openInputStream(photo.uri)!!.use(BitmapFactory::decodeStream)
    }

    @Test
    fun shotWithCurvesIsSavedUprightWithTheCurvesIntoPicturesKoolKamera() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        val curve = addLightCurvePoint()
        shoot(expectedToast = "Foto con curve salvata in Pictures/KoolKamera")
        // Captures come from the camera as JPEG, so the expected image applies the curve to the
        // JPEG-decoded picture and not to the PNG.
        val expected = CurveImageProcessor.applyToBitmap(cameraJpeg(), ToneCurves(curve, identity, identity, identity))
        assertSamePicture(expected, savedPicture())
    }

    // The JPEG the stand-in camera hands to captures, decoded.
    private fun cameraJpeg(): Bitmap {
        // The picture is compressed at quality 95 and decoded back.
        val jpeg = java.io.ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    // Equal but for JPEG's small losses.
    private fun assertSamePicture(expected: Bitmap, actual: Bitmap) {
        assertEquals(expected.width to expected.height, actual.width to actual.height)
        var worst = 0
        for (x in 0 until expected.width) for (y in 0 until expected.height) {
            val e = expected.getPixel(x, y)
            val a = actual.getPixel(x, y)
            worst = maxOf(worst, abs(Color.red(e) - Color.red(a)), abs(Color.green(e) - Color.green(a)), abs(Color.blue(e) - Color.blue(a)))
        }
        // Each channel of each pixel may differ by at most 16 levels.
        assertTrue("differs by $worst", worst <= 16)
    }

    @Test
    fun shotWithCurvesThatTheMediaStoreRefusesEndsInTheErrorToastWithNoEntryLeft() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        addLightCurvePoint()
        // A plain file where the Pictures/KoolKamera folder should be.
        File(Environment.getExternalStorageDirectory(), "Pictures/KoolKamera")
            .apply { parentFile!!.mkdirs() }.createNewFile()
        shoot(expectedToast = "Errore durante il salvataggio della foto")
        // Names are compared so that a failure lists any rows left behind.
        assertEquals(emptyList<String>(), savedPhotos().map { it.name })
    }

    @Test
    fun neutralShotIsWrittenByCameraXIntoPicturesKoolKamera() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        shoot(expectedToast = "Foto salvata in Pictures/KoolKamera")
        // With no curves, the saved photo is compared with the original gradient, within JPEG's
        // tolerance.
        assertSamePicture(picture, savedPicture())
    }

    // The colour at the centre of the preview area, as drawn on screen.
    private fun previewCentreColour(): Int {
        val root = activity.window.decorView
        // Draws the whole window into a bitmap, so the check sees what is on screen, overlays
        // included, and not the PreviewView's own content.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val preview = previewView()
        val location = IntArray(2).also { preview.getLocationInWindow(it) }
        return screen.getPixel(location[0] + preview.width / 2, location[1] + preview.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shutterDisablesTheButtonsAndShowsBlackUntilTheSnapshotThenTheSnapshotForOneSecond() {
        start()
        waitUntil { boundUseCases(camera.back) == threeUseCases }
        addLightCurvePoint()
        click("Curve")
        waitUntil { filteredOverlay().visibility == View.VISIBLE && filteredOverlay().drawable != null }

        // With auto-advance off, the test steps Compose's clock one frame at a time and can see
        // short-lived states such as the disabled buttons and the black box.
        composeRule.mainClock.autoAdvance = false
        shutter().performClick()
        composeRule.mainClock.advanceTimeByFrame()
        shutter().assertIsNotEnabled()
        composeRule.onNodeWithText("Cambia").assertIsNotEnabled()
        // Each poll advances one frame before sampling, because the black box appears only when
        // Compose recomposes.
        waitUntil { composeRule.mainClock.advanceTimeByFrame(); previewCentreColour() == Color.BLACK }

        // The black box stays until the snapshot of the filtered preview is shown, then that stays a second.
        val snapshot = composeRule.onNodeWithContentDescription("Anteprima della fotografia scattata")
        waitUntil { composeRule.mainClock.advanceTimeByFrame(); previewCentreColour() != Color.BLACK }
        snapshot.assertExists()
        // After 900 ms the snapshot is still shown, and after 1100 ms it is gone, so it stays
        // about one second.
        composeRule.mainClock.advanceTimeBy(900)
        snapshot.assertExists()
        composeRule.mainClock.advanceTimeBy(200)
        snapshot.assertDoesNotExist()
    }

    @Test
    fun recreationKeepsTheCurvesTheShownChannelTheEditorAndTheCamera() {
        start()
        // The front camera is chosen before recreation, so the check after it shows that the
        // choice survived.
        click("Cambia")
        waitUntil { boundUseCases(camera.front) == threeUseCases }
        val light = addLightCurvePoint()
        click("R")
        val red = addPoint(0.5f, 0.3f)
        click("G")
        val green = addPoint(0.75f, 0.6f)
        click("B")
        val blue = addPoint(0.4f, 0.9f)
        // R is shown again last, so the check after recreation is about a channel other than the
        // last one edited.
        click("R")

        scenario.recreate()
        scenario.onActivity { activity = it }
        composeRule.waitForIdle()
        // The selected channel's label is set at 22 sp, the others at 17 sp.
        val fontSize = { channel: String ->
            val layouts = mutableListOf<TextLayoutResult>()
            composeRule.onNodeWithText(channel, useUnmergedTree = true).fetchSemanticsNode()
                .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            layouts.single().layoutInput.style.fontSize
        }
        assertEquals(22.sp, fontSize("R"))
        // The front camera alone must be bound again after recreation.
        waitUntil { boundUseCases(camera.front) == threeUseCases && camera.back.attachedUseCases.isEmpty() }
        assertOverlayShows(ToneCurves(light, red, green, blue))
    }
}
