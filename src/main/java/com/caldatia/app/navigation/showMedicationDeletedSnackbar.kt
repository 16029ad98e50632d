/*
 * Shows a one-time "Medication deleted" snackbar when the back stack entry's flag is set, then
 * clears that flag in the saved state handle.
 */
package com.caldatia.app.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

internal suspend fun showMedicationDeletedSnackbar(
    snackbarHostState: SnackbarHostState,
    entry: NavBackStackEntry,
    medicationDeleted: State<Boolean>,
) {
    if (medicationDeleted.value) {
        snackbarHostState.showSnackbar(message = "Medication deleted")
        // showSnackbar suspends until the snackbar is dismissed, so the flag is cleared only after
        // that.
        entry.savedStateHandle["medicationDeleted"] = false
    }
}
