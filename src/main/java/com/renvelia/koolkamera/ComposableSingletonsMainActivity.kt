/*
 * Holds composable lambdas as singleton fields so each is created once and reused: the themed app
 * root, and row contents that show a fixed label or nothing.
 */
package com.renvelia.koolkamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renvelia.koolkamera.ui.theme.KoolKameraTheme

@Suppress("FunctionName", "ktlint")
internal object `ComposableSingletons$MainActivityKt` {

  internal val `lambda$2083545906`: @Composable () -> Unit =
    {
      KoolKameraApp()
    }

  /**
   * Wraps the app-root lambda declared above in the theme, so the whole app is composed as the
   * theme's content.
   */
  internal val `lambda$-115485136`: @Composable () -> Unit =
    {
      KoolKameraTheme(content = `lambda$2083545906`)
    }

  internal val `lambda$-180611203`: @Composable RowScope.() -> Unit =
    {
      Text("Consenti accesso")
    }

  internal val `lambda$1715073281`: @Composable RowScope.() -> Unit =
    {
      Text("Curve")
    }

  // Button content that draws nothing.
  internal val `lambda$713184061`: @Composable RowScope.() -> Unit =
    {
    }

  internal val `lambda$1937107289`: @Composable RowScope.() -> Unit =
    {
      Text("Cambia")
    }
}
