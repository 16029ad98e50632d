/*
 * Holds the supply screen's loading flag and optional details content.
 */
package com.caldatia.app.ui.supply

import com.caldatia.app.domain.supply.SupplyDetailsContent

data class SupplyDetailsUiState(
    val loading: Boolean = true,
    val content: SupplyDetailsContent? = null,
)
