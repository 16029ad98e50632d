package com.caldatia.app.domain.supply

/** The supply-ledger entry types. */
object SupplyLedgerTypes {
    /** Initial supply set at setup. */
    const val BASELINE = "BASELINE"
    /** Manual remaining-quantity update — SIGNED delta (reconciliation may go negative). */
    const val MANUAL_QUANTITY_UPDATE = "MANUAL_QUANTITY_UPDATE"
    /** One-dose supply consumption linked to a dosage occurrence. */
    const val DOSE_TAKEN = "DOSE_TAKEN"
    /**
     * Entries persist the type as this string, so renaming a value orphans stored entries.
     */
    const val STATUS_CORRECTION = "STATUS_CORRECTION"
}
