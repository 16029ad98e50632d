package com.caldatia.app.ui.supply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These top-level lambdas are created once and reused in every composition.
 */
internal val addMedicationButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Add medication", fontWeight = FontWeight.Bold)
}

/**
 * Runs as a lazy list item, so the header scrolls with the rows rather than staying fixed.
 */
internal val refillTrackerHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Refill Tracker", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        text = "Estimated supply for medications you are tracking.",
        color = Muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
    Spacer(Modifier.height(14.dp))
}

/**
 * Green SemiBold text, unlike the bold supply-details version of this label.
 */
internal val updateQuantityButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Update quantity", color = Green, fontWeight = FontWeight.SemiBold)
}

internal val saveButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Save", fontWeight = FontWeight.Bold)
}

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Dark)
}
