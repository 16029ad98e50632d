package com.caldatia.app.navigation

import androidx.compose.runtime.Composable
import com.caldatia.app.variant.QaWelcome

// Shared composable lambda used by the navigation host to show the welcome panel.
object `ComposableSingletons$NisaMedNavHostKt` {
    /**
     * Stored in a val so every caller reuses one lambda instance.
     */
    internal val `lambda$76742879`: @Composable () -> Unit = {
        QaWelcome.Panel()
    }
}
