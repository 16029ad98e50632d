package com.caldatia.app.domain.supply

/** The fixed supply-unit vocabulary for configured medication supply. */
enum class SupplyUnit {
    /**
     * Names are stored in MedicationSupplyEntity.unit and matched exactly by SupplyUnits.parse, so
     * renaming one makes stored rows read as TABLET.
     */
    TABLET, CAPSULE, ML, DOSE, PATCH, OTHER
}
