package com.caldatia.app.ui.report

import androidx.compose.material3.SnackbarHostState

/** Shows the fixed failure message after a report could not be saved. */
internal suspend fun showSaveFailedSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    snackbarHostState.showSnackbar(message = "The report could not be saved.")
}
