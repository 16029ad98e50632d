package com.caldatia.app.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.caldatia.app.R

/**
 * Default tint; callers can pass another colour through tint.
 */
private val BackInk = Color(0xFF09283B)

/**
 * A tappable chevron back control for screen headers.
 *
 * Draws [R.drawable.ic_nisa_back] as a 24dp glyph inside a 48dp touch target. The glyph is not
 * mirrored for right-to-left layouts.
 */
@Composable
internal fun NisaBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = BackInk,
) {
    // The 48dp button keeps a full touch target around the 24dp glyph.
    IconButton(onClick = onClick, modifier = modifier.size(48.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_nisa_back),
            contentDescription = "Back",
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}
