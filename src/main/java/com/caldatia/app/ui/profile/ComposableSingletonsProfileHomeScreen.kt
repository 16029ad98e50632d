package com.caldatia.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The as-casts below are unchecked, hence the suppression; each lambda must keep the Function3
 * shape that Compose calls with RowScope, Composer and a changed-flags Int.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ProfileHomeScreenKt` {
    internal val `lambda$282760811` = composableLambdaInstance(
        282760811,
        false
    ) @Composable { rowScope: RowScope ->
        Text(
            "Remove Photo", fontWeight = FontWeight.SemiBold, color = Color(0xFFB3261E)
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1426437843` = composableLambdaInstance(
        1426437843, false
    ) @Composable { rowScope: RowScope ->
        Text(
            "Change Photo", fontWeight = FontWeight.SemiBold
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
