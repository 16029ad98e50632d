package com.caldatia.app.ui.attention

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holding these lambdas in an object keeps one instance of each across recompositions.
 */
internal object ComposableSingletonsNeedsAttentionScreensKt {
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Dark, fontWeight = FontWeight.SemiBold)
    }

    val emptyListMessage: @Composable LazyItemScope.() -> Unit = {
        Text("Nothing is awaiting a response.", color = Dark, fontSize = 16.sp)
    }
}
