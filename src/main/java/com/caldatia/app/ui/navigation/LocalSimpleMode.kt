/*
 * Provides the simple-mode flag; false unless a provider sets it.
 */
package com.caldatia.app.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSimpleMode = staticCompositionLocalOf { false }
