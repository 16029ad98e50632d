package com.caldatia.app.domain.reminder

/** Delivery decisions for a single reminder fire. */
object ReminderDeliveryGate {

    /** A lifecycle is open while it is PENDING or SNOOZED. */
    fun isOpen(lifecycleState: String): Boolean =
        lifecycleState == "PENDING" || lifecycleState == "SNOOZED"

    /** Delivers only for an open lifecycle whose medication is present. */
    fun shouldDeliver(lifecycleState: String, medicationPresent: Boolean): Boolean =
        isOpen(lifecycleState) && medicationPresent
}
