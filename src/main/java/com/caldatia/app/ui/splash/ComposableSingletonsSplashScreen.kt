/*
 * Holds the splash screen as one top-level composable lambda, created once and reused.
 */
package com.caldatia.app.ui.splash

import androidx.compose.runtime.Composable

internal val splashScreenContent: @Composable () -> Unit = { SplashScreen() }
