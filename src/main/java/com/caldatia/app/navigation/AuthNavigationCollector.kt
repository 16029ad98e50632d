/*
 * Collects auth navigation events from a flow and acts on each one: a ToCheckpoint event opens the
 * checkpoint screen at that checkpoint's route on the held nav controller.
 */
package com.caldatia.app.navigation

import androidx.navigation.NavHostController
import com.caldatia.app.ui.auth.AuthNavigation
import kotlinx.coroutines.flow.FlowCollector

internal class AuthNavigationCollector(
    private val navController: NavHostController,
) : FlowCollector<AuthNavigation> {
    override suspend fun emit(value: AuthNavigation) = when (value) {
        is AuthNavigation.ToCheckpoint -> navController.openCheckpoint(value.checkpoint.route())
    }
}
