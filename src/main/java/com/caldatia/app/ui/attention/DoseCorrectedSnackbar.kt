/*
 * Shows a fixed snackbar confirming a dose status correction and suspends the caller until the
 * snackbar is dismissed.
 */
package com.caldatia.app.ui.attention

import androidx.compose.material3.SnackbarHostState

object DoseCorrectedSnackbar {
    suspend fun show(snackbarHostState: SnackbarHostState) {
        snackbarHostState.showSnackbar("Dose status corrected")
    }
}
