package com.caldatia.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ProfileSetupScreenKt` {
    /**
     * Keys may be negative. What matters is that each stays distinct and unchanged, so Compose
     * keeps identifying the same content.
     */
    internal val `lambda$-1666371614` =
        composableLambdaInstance(-1666371614, false) @Composable { rowScope: RowScope ->
            Text(
                "Continue  →",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        } as Function3<RowScope, Composer, Int, Unit>

    // Empty setup form with no-op callbacks
    internal val `lambda$-912430673` =
        composableLambdaInstance(-912430673, false) @Composable {
            ProfileSetupContent("", null, null, null, false, null, {}, {}, {}, {}, {})
        } as Function2<Composer, Int, Unit>

    /**
     * This has no RowScope receiver, unlike the button labels, so it is cast to Function2 taking
     * only the Composer and changed-flags Int.
     */
    internal val `lambda$1558086059` = composableLambdaInstance(1558086059, false) @Composable {
        Text("Preferred name", color = Color(0xFF94A3B8))
    } as Function2<Composer, Int, Unit>
}
