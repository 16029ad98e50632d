/*
 * Wraps content in MaterialTheme with the app's colors, typography and shapes, always using the
 * light color scheme.
 */
package com.caldatia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun CaldaTiaTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = CaldaTiaLightColorScheme,
        typography = Typography,
        shapes = CaldaTiaShapes,
        content = content
    )
}
