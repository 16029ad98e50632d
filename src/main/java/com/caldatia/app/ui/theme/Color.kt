/*
 * Defines the light-mode palette and maps it into a Material 3 ColorScheme, pairing each fill
 * color with the text color drawn on it.
 */
package com.caldatia.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Theme color definitions for CaldaTia light mode.
val Primary = Color(0xFF2E7D32)
val Secondary = Color(0xFFA7D7C5)
val Accent = Color(0xFFFFB980)
val TextPrimary = Color(0xFF1F2937)
val TextSecondary = Color(0xFF6B7280)
val Background = Color(0xFFF9FAFB)
val Surface = Color(0xFFFFFFFF)

/**
 * Roles not listed keep the lightColorScheme defaults; Surface also serves as the text on primary,
 * and TextSecondary covers both muted text and outlines.
 */
val CaldaTiaLightColorScheme: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Surface,
    secondary = Secondary,
    onSecondary = TextPrimary,
    tertiary = Accent,
    onTertiary = TextPrimary,
    background = Background,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    outline = TextSecondary,
    outlineVariant = TextSecondary
)
