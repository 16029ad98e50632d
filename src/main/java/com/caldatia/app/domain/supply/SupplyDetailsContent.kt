package com.caldatia.app.domain.supply

/**
 * The supply section's display-ready strings for one medication, plus whether the supply is
 * low. Pre-formatted in the domain layer so the UI only renders.
 */
data class SupplyDetailsContent(
    val medicationId: String,
    val name: String,
    val estimatedSupply: String,
    val amountPerDose: String,
    val lowSupplyAlert: String,
    val low: Boolean
)
