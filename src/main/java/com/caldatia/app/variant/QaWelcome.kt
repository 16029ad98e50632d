package com.caldatia.app.variant

import androidx.compose.runtime.Composable

/**
 * Production renders no QA panel on the welcome screen.
 */
object QaWelcome {
    /**
     * Production keeps the regular sign-in visible on the welcome screen.
     */
    const val SHOW_PRODUCTION_SIGN_IN: Boolean = true

    @Composable
    fun Panel() = Unit
}
