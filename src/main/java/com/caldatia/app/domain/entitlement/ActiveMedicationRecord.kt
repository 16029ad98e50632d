/*
 * Minimal medication view that ActiveMedicationCount filters by owner, active flag and id.
 */
package com.caldatia.app.domain.entitlement

data class ActiveMedicationRecord(
    val id: String,
    val ownerUid: String,
    val active: Boolean,
    val reminderTimeCount: Int,
)
