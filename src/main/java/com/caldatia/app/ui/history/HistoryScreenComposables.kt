package com.caldatia.app.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope receiver means this can only be called from a lazy list's item content block.
 */
@Suppress("UNUSED")
object HistoryScreenComposables {
    // List item shown when no doses have been recorded.
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
        Text("No dose history yet.", color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
