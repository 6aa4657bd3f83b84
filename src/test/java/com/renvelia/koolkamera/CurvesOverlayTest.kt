package com.renvelia.koolkamera

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvelia.koolkamera.stubs.answerPermissionDialog
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurvesOverlayTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun curveButtonTogglesTheEditorWithItsChannelsAndHidesTheTitle() {
        composeRule.onNodeWithText("Consenti accesso").performClick()
        answerPermissionDialog(composeRule.activity, allow = true)

        composeRule.onNodeWithText("Curve").performClick()
        composeRule.onNodeWithText("KoolKamera").assertDoesNotExist()
        listOf("Luce", "R", "G", "B", "Reimposta").forEach {
            composeRule.onNodeWithText(it).assertIsDisplayed()
        }

        composeRule.onNodeWithText("Curve").performClick()
        composeRule.onNodeWithText("Luce").assertDoesNotExist()
        composeRule.onNodeWithText("KoolKamera").assertIsDisplayed()
    }
}
