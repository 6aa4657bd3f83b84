package com.renvelia.koolkamera

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    // Answers the system's permission dialog the way the phone does, with its result intent.
    private fun answerPermissionRequest(result: Int) {
        val activity = composeRule.activity
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val permissions = request.getStringArrayExtra(PERMISSION_NAMES)!!
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), permissions)
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.application).grantPermissions(*permissions)
        }
        val answer = Intent().putExtra(PERMISSION_NAMES, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        composeRule.waitForIdle()
    }

    @Test
    fun startsWithTheSplashThemeThenTheApp() {
        val activity = composeRule.activity
        val info = activity.packageManager.getActivityInfo(ComponentName(activity, MainActivity::class.java), 0)
        assertEquals(R.style.Theme_KoolKamera_Starting, info.theme)
        composeRule.onNodeWithText("Permesso fotocamera necessario").assertIsDisplayed()
    }

    @Test
    fun permissionScreenAsksForCameraAndShowsTheCameraScreenOnlyOnGrant() {
        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        composeRule.onNodeWithText("Permesso fotocamera necessario").assertIsDisplayed()

        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        composeRule.onNodeWithText("Curve").assertIsDisplayed()
        composeRule.onNodeWithText("Cambia").assertIsDisplayed()
        composeRule.onNodeWithText("KoolKamera").assertIsDisplayed()
    }
}
