/*
 * Builds five text styles on the platform default font and spreads them across all fifteen
 * Material 3 typography slots, so many slots share one style.
 */
package com.caldatia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Changing this single value swaps the font for every style below.
 */
private val CaldaTiaFontFamily = FontFamily.Default

private val Heading1 = TextStyle(
    fontFamily = CaldaTiaFontFamily,
    fontWeight = FontWeight.Bold,
    fontSize = 32.sp,
    lineHeight = 40.sp
)

private val Heading2 = TextStyle(
    fontFamily = CaldaTiaFontFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 24.sp,
    lineHeight = 32.sp
)

private val Heading3 = TextStyle(
    fontFamily = CaldaTiaFontFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
    lineHeight = 28.sp
)

private val Body = TextStyle(
    fontFamily = CaldaTiaFontFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
    lineHeight = 24.sp
)

private val Caption = TextStyle(
    fontFamily = CaldaTiaFontFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 20.sp
)

/**
 * Slots reuse styles: Heading1 fills three and Caption fills five, so bodyMedium renders at 14 sp
 * while bodyLarge renders at 16 sp.
 */
val Typography = Typography(
    displayLarge = Heading1,
    displayMedium = Heading1,
    displaySmall = Heading2,
    headlineLarge = Heading1,
    headlineMedium = Heading2,
    headlineSmall = Heading3,
    titleLarge = Heading3,
    titleMedium = Heading3,
    titleSmall = Caption,
    bodyLarge = Body,
    bodyMedium = Caption,
    bodySmall = Caption,
    labelLarge = Body,
    labelMedium = Caption,
    labelSmall = Caption
)
