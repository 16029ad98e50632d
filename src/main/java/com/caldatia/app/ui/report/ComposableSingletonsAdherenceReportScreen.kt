/*
 * Holds the semibold text labels for the report screen's save and share buttons as composable
 * lambdas.
 */
package com.caldatia.app.ui.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Being an object, each lambda is built once and every read returns the same instance.
 */
internal object ComposableSingletonsAdherenceReportScreen {
    /** Button content: "Save PDF" label. */
    val savePdfLabel: @Composable RowScope.() -> Unit = {
        Text("Save PDF", fontWeight = FontWeight.SemiBold)
    }

    /** Button content: "Share" label. */
    val shareLabel: @Composable RowScope.() -> Unit = {
        Text("Share", fontWeight = FontWeight.SemiBold)
    }
}
