/*
 * Picks the exit after deleting a medication: the medications tab if it is on the back stack,
 * otherwise the previous screen.
 */
package com.caldatia.app.domain.family

object MedicationDetailNavigation {
    enum class DeleteExit { MEDICATIONS_TAB, PREVIOUS_SCREEN }

    fun exit(medicationsOnBackStack: Boolean): DeleteExit =
        if (medicationsOnBackStack) DeleteExit.MEDICATIONS_TAB else DeleteExit.PREVIOUS_SCREEN
}
