/*
 * Gives every Material 3 shape size the same 16 dp rounded corners, so small and large containers
 * look alike.
 */
package com.caldatia.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

private val ContainerCornerRadius = 16.dp

/**
 * Changing ContainerCornerRadius changes all five sizes at once.
 */
val CaldaTiaShapes = Shapes(
    extraSmall = RoundedCornerShape(ContainerCornerRadius),
    small = RoundedCornerShape(ContainerCornerRadius),
    medium = RoundedCornerShape(ContainerCornerRadius),
    large = RoundedCornerShape(ContainerCornerRadius),
    extraLarge = RoundedCornerShape(ContainerCornerRadius)
)
