package com.caldatia.app.ui.medication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets each label go straight into a button's content slot. As a top-level
 * val, one lambda instance is reused on every recomposition.
 */
private val updateQuantityLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Update quantity",
        color = Green,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Edit",
        fontWeight = FontWeight.Bold,
    )
}

private val deleteMedicationLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Delete medication",
        color = Delete,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Save",
        fontWeight = FontWeight.Bold,
    )
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = Dark,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Same text and colour as cancelButtonLabel, but at 16.sp to match the update and delete labels.
 */
private val cancelButtonLabelLarge: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = Dark,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
