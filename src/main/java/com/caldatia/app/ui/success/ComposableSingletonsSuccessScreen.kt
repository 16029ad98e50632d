/*
 * Holds the dashboard button label as one reusable composable lambda for a row scope. It renders
 * semibold 17sp text.
 */
package com.caldatia.app.ui.success

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val goToDashboardLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Go to Dashboard  →",
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
    )
}
