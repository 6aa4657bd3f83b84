// Stand-in for the phone: a Robolectric run (not one of the tests) that starts MainActivity as a
// phone would, allows the camera permission as a person would, and writes a screenshot of each
// screen into target/. Started by the README's start command.
package com.renvelia.koolkamera.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvelia.koolkamera.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class KoolKameraPhone {

    @get:Rule
    val phone = createAndroidComposeRule<MainActivity>()

    private fun screenshot(name: String) {
        phone.waitForIdle()
        val decorView = phone.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val file = File("target", "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun run() {
        screenshot("phone-1-permission")

        phone.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(phone.activity, allow = true)

        screenshot("phone-2-camera")
    }
}
