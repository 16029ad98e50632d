/*
 * Counts one owner's active medication records, skipping blank ids and counting a repeated id
 * once; a blank owner uid always yields zero.
 */
package com.caldatia.app.domain.entitlement

object ActiveMedicationCount {
    fun distinctRecords(ownerUid: String, records: List<ActiveMedicationRecord>): Int {
        if (ownerUid.isBlank()) return 0
        return records
            .asSequence()
            .filter { it.ownerUid == ownerUid && it.active && it.id.isNotBlank() }
            .distinctBy { it.id }
            .count()
    }
}
