/*
 * Wraps app content in MaterialTheme's default colours, typography and shapes, with nothing
 * overridden.
 */
package com.renvelia.koolkamera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun KoolKameraTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
