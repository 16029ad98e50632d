/*
 * Adapts the nav controller into a one-argument callback that opens the dose detail screen for the
 * given occurrence id.
 */
package com.caldatia.app.navigation

import androidx.navigation.NavHostController

internal class OpenDoseDetailHandler(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(occurrenceId: String) = navController.openDoseDetail(occurrenceId)
}
