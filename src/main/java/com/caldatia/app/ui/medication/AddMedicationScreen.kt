package com.caldatia.app.ui.medication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caldatia.app.R
import com.caldatia.app.ui.theme.primary

/**
 * Resolved with stringResource during composition, so the placeholder follows the current locale.
 * As a top-level val, one lambda instance is reused on every recomposition.
 */
private val addMedicationNamePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.add_medication_name_placeholder))
}

private val addMedicationDosagePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.add_medication_dosage_placeholder))
}

/**
 * The RowScope receiver matches the Material3 button content slot, so this can be passed directly
 * as a button's content.
 */
private val addMedicationAddTime: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_add_time),
        color = primary,
        fontWeight = FontWeight.SemiBold,
    )
}

private val addMedicationAddDate: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_add_date),
        color = primary,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Edit and remove omit SemiBold, unlike the add labels.
 */
private val addMedicationEditTime: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_edit_time),
        color = primary,
    )
}

private val addMedicationRemove: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.add_medication_remove),
        color = primary,
    )
}
