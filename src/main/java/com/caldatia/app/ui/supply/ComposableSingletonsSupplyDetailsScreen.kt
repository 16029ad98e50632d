package com.caldatia.app.ui.supply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Bold variant; the refill tracker's same label uses green SemiBold text.
 */
internal val supplyDetailsUpdateQuantityButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Update quantity", fontWeight = FontWeight.Bold)
}
