/*
 * Builds a DoseContext that holds only the rows belonging to one profile. Occurrences and
 * medications are matched on profileId, and subjects are matched on ownerUid against the same
 * value.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.domain.repository.DoseContext

internal class LocalMedicationDoseContextBuilder(private val profileId: String) {
    /**
     * Filtering keeps the input order; an empty input or no match gives an empty list in the
     * context.
     */
    fun context(
        occurrences: List<DoseOccurrenceEntity>,
        medications: List<MedicationEntity>,
        subjects: List<MedicationSubjectEntity>,
    ): DoseContext = DoseContext(
        occurrences.filter { it.profileId == profileId },
        medications.filter { it.profileId == profileId },
        subjects.filter { it.ownerUid == profileId },
    )
}
