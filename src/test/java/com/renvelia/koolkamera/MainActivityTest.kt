/*
 * Checks MainActivity's launch theme and its permission gate. The manifest must give the activity
 * the starting theme, and the camera screen's controls must appear only after CAMERA is granted.
 * Each answer goes through answerPermissionDialog, and the helper checks that CAMERA was the only
 * permission requested.
 */
package com.renvelia.koolkamera

import android.Manifest
import android.content.ComponentName
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvelia.koolkamera.stubs.answerPermissionDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun answerPermissionRequest(allow: Boolean) {
        val permissions = answerPermissionDialog(composeRule.activity, allow)
        // The request must name CAMERA and nothing else.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), permissions)
        composeRule.waitForIdle()
    }

    @Test
    fun startsWithTheSplashThemeThenTheApp() {
        val activity = composeRule.activity
        val info = activity.packageManager.getActivityInfo(ComponentName(activity, MainActivity::class.java), 0)
        // This reads the theme declared for the activity, not the one in use at runtime.
        assertEquals(R.style.Theme_KoolKamera_Starting, info.theme)
        composeRule.onNodeWithText("Permesso fotocamera necessario").assertIsDisplayed()
    }

    @Test
    fun permissionScreenAsksForCameraAndShowsTheCameraScreenOnlyOnGrant() {
        composeRule.onNodeWithText("Consenti accesso").performClick()
        // A denial keeps the permission screen, and the button can then request again.
        answerPermissionRequest(allow = false)
        composeRule.onNodeWithText("Permesso fotocamera necessario").assertIsDisplayed()

        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionRequest(allow = true)
        // All three texts belong to the camera screen, which appears only after the grant.
        composeRule.onNodeWithText("Curve").assertIsDisplayed()
        composeRule.onNodeWithText("Cambia").assertIsDisplayed()
        composeRule.onNodeWithText("KoolKamera").assertIsDisplayed()
    }
}
