/*
 * Keeps one composable row-content lambda as a singleton field, so the bold white label it draws
 * is built once and shared.
 */
package com.renvelia.koolkamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionName", "ktlint")
internal object `ComposableSingletons$CurvesOverlayKt` {

  /**
   * Being a val on an object, every caller receives this same lambda instance rather than a new
   * one per composition.
   */
  internal val `lambda$-1150242709`: @Composable RowScope.() -> Unit =
    {
      Text(text = "Reimposta", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
