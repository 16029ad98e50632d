/*
 * Immutable screen state with active and past member rows, an optional selected id and an optional
 * message, all empty by default.
 */
package com.caldatia.app.ui.family

import com.caldatia.app.domain.family.FamilyMemberRow

data class FamilyCareUiState(
    val active: List<FamilyMemberRow> = emptyList(),
    val past: List<FamilyMemberRow> = emptyList(),
    val selectedId: String? = null,
    val message: String? = null,
    val leave: Boolean = false,
)
