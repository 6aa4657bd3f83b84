/*
 * Checks where MainActivity places its controls and preview for portrait, display rotation 90 and
 * rotation 270, after granting the camera permission. It also defines findPreview and
 * shutterButton, which CameraJobsTest uses too. Positions are fractions of the window's size, so
 * the checks do not depend on the screen's pixel size.
 */
package com.renvelia.koolkamera

import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.core.view.children
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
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

// The shutter: the one clickable node without a word.
internal val shutterButton = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

// Controls and preview follow the orientation and the display rotation.
@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    // This rule launches MainActivity before the test body runs.
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    // The centres of the Curve, shutter and switch buttons, as fractions of the screen's width and height.
    private fun centres(): List<Pair<Float, Float>> {
        val root = composeRule.activity.window.decorView
        // The order is Curve, shutter, Cambia, and the assertions check that the centres follow
        // that order along the control bar.
        return listOf(hasText("Curve"), shutterButton, hasText("Cambia")).map {
            val centre = composeRule.onNode(it).fetchSemanticsNode().boundsInWindow.center
            centre.x / root.width to centre.y / root.height
        }
    }

    private fun previewAspectRatio(): Float {
        // The ratio is measured on the PreviewView's parent container: 0.75 in portrait and 4/3 in
        // landscape.
        val container = composeRule.activity.window.decorView.findPreview()!!.parent as View
        return container.width.toFloat() / container.height
    }

    @Test
    fun controlsSitAtTheBottomInPortraitAtTheEndReversedAtRotation90AndAtTheStartOtherwise() {
        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(composeRule.activity, allow = true)
        composeRule.waitForIdle()

        val portrait = centres()
        // In portrait, every centre is in the bottom fifth, and x increases from Curve to Cambia.
        assertTrue(portrait.all { it.second > 0.8f } && portrait.map { it.first }.zipWithNext().all { (a, b) -> a < b })
        assertEquals(0.75f, previewAspectRatio(), 0.01f)

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        // The rotation and the land qualifier are both set before recreate, so the new activity
        // sees both.
        RuntimeEnvironment.setQualifiers("+land")
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()
        val end = centres()
        // At rotation 90, the controls sit in the right fifth, and y decreases from Curve to
        // Cambia.
        assertTrue(end.all { it.first > 0.8f } && end.map { it.second }.zipWithNext().all { (a, b) -> a > b })
        assertEquals(4f / 3f, previewAspectRatio(), 0.01f)

        // The land qualifier from the step before is still set, so only the rotation changes.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()
        val start = centres()
        // At rotation 270, the controls sit in the left fifth, and y increases from Curve to
        // Cambia.
        assertTrue(start.all { it.first < 0.2f } && start.map { it.second }.zipWithNext().all { (a, b) -> a < b })
    }
}
