package com.renvelia.koolkamera

import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.core.view.children
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvelia.koolkamera.stubs.answerPermissionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

// The camera preview inside CameraPreview's AndroidView, found in the view tree.
internal fun View.findPreview(): PreviewView? =
    this as? PreviewView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findPreview() }

// J12: controls and preview follow the orientation and the display rotation.
@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    // The centre of a button, as fractions of the screen's width and height.
    private fun centre(label: String): Pair<Float, Float> {
        val root = composeRule.activity.window.decorView
        val centre = composeRule.onNodeWithText(label).fetchSemanticsNode().boundsInWindow.center
        return centre.x / root.width to centre.y / root.height
    }

    private fun previewAspectRatio(): Float {
        val container = composeRule.activity.window.decorView.findPreview()!!.parent as View
        return container.width.toFloat() / container.height
    }

    @Test
    fun controlsSitAtTheBottomInPortraitAtTheEndReversedAtRotation90AndAtTheStartOtherwise() {
        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(composeRule.activity, allow = true)
        composeRule.waitForIdle()

        val (curveX, curveY) = centre("Curve")
        val (switchX, switchY) = centre("Cambia")
        assertTrue(curveY > 0.8f && switchY > 0.8f && curveX < switchX)
        assertEquals(0.75f, previewAspectRatio(), 0.01f)

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        RuntimeEnvironment.setQualifiers("+land")
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()

        val (landscapeCurveX, landscapeCurveY) = centre("Curve")
        val (landscapeSwitchX, landscapeSwitchY) = centre("Cambia")
        assertTrue(landscapeCurveX > 0.8f && landscapeSwitchX > 0.8f && landscapeSwitchY < landscapeCurveY)
        assertEquals(4f / 3f, previewAspectRatio(), 0.01f)

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()
        val (startCurveX, startCurveY) = centre("Curve")
        val (startSwitchX, startSwitchY) = centre("Cambia")
        assertTrue(startCurveX < 0.2f && startSwitchX < 0.2f && startCurveY < startSwitchY)
    }
}
