package com.caldatia.app.domain.supply

/**
 * Unit plural/selected-label logic shared by supply displays (balance, amount/dose,
 * threshold) so wording never drifts.
 */
object SupplyUnits {

    /** Singular form for exactly one, plural otherwise (tablet→tablets, capsule→capsules,
     *  dose→doses, patch→patches, mL stays "mL", Other→"units"). */
    fun label(unit: SupplyUnit, scaledQuantity: Long): String {
        // Singular only when the floored quantity is exactly 1: 1_000_000 gives "tablet", while
        // 1.5, 0 or a negative balance gives "tablets".
        val singular = SupplyQuantity.display(scaledQuantity) / SupplyQuantity.SCALE == 1L &&
            SupplyQuantity.display(scaledQuantity) % SupplyQuantity.SCALE == 0L
        return when (unit) {
            SupplyUnit.TABLET -> if (singular) "tablet" else "tablets"
            SupplyUnit.CAPSULE -> if (singular) "capsule" else "capsules"
            // ML and OTHER ignore the quantity and never change form.
            SupplyUnit.ML -> "mL"
            SupplyUnit.DOSE -> if (singular) "dose" else "doses"
            SupplyUnit.PATCH -> if (singular) "patch" else "patches"
            SupplyUnit.OTHER -> "units"
        }
    }

    /** The selected-unit chip word (always singular). */
    fun chip(unit: SupplyUnit): String = when (unit) {
        // Chip words are title-case and distinct from the lowercase wording of label.
        SupplyUnit.TABLET -> "Tablet"
        SupplyUnit.CAPSULE -> "Capsule"
        SupplyUnit.ML -> "mL"
        SupplyUnit.DOSE -> "Dose"
        SupplyUnit.PATCH -> "Patch"
        SupplyUnit.OTHER -> "Other"
    }

    /** Stored `MedicationSupplyEntity.unit` value → enum; unknown/blank falls back to TABLET. */
    fun parse(raw: String): SupplyUnit = SupplyUnit.entries.firstOrNull { it.name == raw } ?: SupplyUnit.TABLET
}
