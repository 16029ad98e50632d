package com.caldatia.app.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Welcome-screen content held once for reuse across compositions; the empty slot renders nothing.
 */
object `ComposableSingletons$WelcomescreenKt` {

    /** Empty content slot. */
    internal val `lambda$-619747128`: @Composable () -> Unit = {}

    /** Label of the "Get Started" button. */
    internal val `lambda$-1195216143`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Get Started   →",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
