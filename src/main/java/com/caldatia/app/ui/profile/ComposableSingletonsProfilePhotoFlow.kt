package com.caldatia.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ProfilePhotoFlowKt` {
    /**
     * The first argument is the group key and must stay fixed per lambda. The false flag skips
     * tracking because these bodies capture nothing that could change.
     */
    internal val `lambda$327649561` = composableLambdaInstance(
        327649561,
        false
    ) @Composable { rowScope: RowScope ->
        Text(
            "Use photo", fontWeight = FontWeight.Bold
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1571359270` = composableLambdaInstance(
        1571359270,
        false
    ) @Composable { rowScope: RowScope ->
        Text(
            "Cancel", fontWeight = FontWeight.SemiBold, color = Color.White
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
