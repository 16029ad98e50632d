package com.caldatia.app.ui.medication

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

private val addMedicationReminderLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Add Medication Reminder",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The LazyItemScope receiver matches lazy list item content, so this can be passed directly to
 * item { }.
 */
private val noMedicationsYetLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No medications yet.",
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The 6.dp spacer is emitted before the hint text, leaving a gap above it.
 */
private val medicationsHintSection: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(6.dp))
    Text(
        "Tap a medication to view or edit it. Pausing is not available.",
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}
