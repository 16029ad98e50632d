package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity

/**
 * Invariant check that a confirmed dose belongs to the given account and
 * to the given subject.
 *
 * A mislinked or hand-built occurrence fails closed instead of writing
 * across accounts or subjects.
 */
object SubjectDoseGuard {
    fun sameSubject(
        occurrence: DoseOccurrenceEntity?,
        ownerUid: String,
        medication: MedicationEntity?,
        subjectId: String
    ): Boolean {
        if (occurrence == null || medication == null) return false
        // Both rows must carry the account's id, so a matching pair from another account still
        // fails.
        if (occurrence.profileId != ownerUid || medication.profileId != ownerUid) return false
        if (medication.id != occurrence.medicationId) return false
        // Null and blank ids are rejected here, so two unassigned values never compare as equal.
        if (medication.subjectId.isNullOrBlank() || subjectId.isBlank()) return false
        return medication.subjectId == subjectId
    }
}
