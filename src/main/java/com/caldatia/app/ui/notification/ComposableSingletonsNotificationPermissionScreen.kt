/*
 * Holds two fixed label lambdas for the notification permission screen's buttons, each filling a
 * RowScope slot with a styled Text. As vals of an object, each lambda is created once and reused.
 * "Not Now" uses the package's NisaMuted colour.
 */
package com.caldatia.app.ui.notification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNotificationPermissionScreenKt {
    /** Label of the primary "Continue" button. */
    val continueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Continue",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Label of the "Not Now" text button. */
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not Now",
            color = NisaMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
