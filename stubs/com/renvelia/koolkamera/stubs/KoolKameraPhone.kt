// Stand-in for the phone: a Robolectric run (not one of the tests) that starts MainActivity as a
// phone would, with the stand-in camera showing the picture given by -Dkoolkamera.picture, allows
// the camera permission as a person would, and writes a screenshot of each screen into target/.
// Started by the README's start command.
package com.renvelia.koolkamera.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renvelia.koolkamera.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [ShadowImageProcessingUtil::class])
class KoolKameraPhone {

    @get:Rule
    val phone = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    private fun screenshot(name: String) {
        phone.waitForIdle()
        val decorView = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val file = File("target", "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun run() {
        val picture = File(System.getProperty("koolkamera.picture", "stubs/picture.png"))
        ProcessCameraProvider.configureInstance(StandInCamera(picture).config)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        screenshot("phone-1-permission")

        phone.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(activity, allow = true)
        // A second for the camera to open and stream.
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        screenshot("phone-2-camera")
    }
}
