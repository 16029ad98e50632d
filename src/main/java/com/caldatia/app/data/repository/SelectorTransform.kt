package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.domain.family.SubjectSelection
import com.caldatia.app.domain.family.SubjectSelectorState

/** Transform of the subject/selection join. */
internal class SelectorTransform(
    private val profileId: String,
) {
    /**
     * Keeps only the profile id, so one instance can serve every emission of the subject and
     * selection join for that profile.
     */
    suspend operator fun invoke(
        subjects: List<MedicationSubjectEntity>,
        storedSelected: String?,
    ): SubjectSelectorState = SubjectSelection.selector(
        profileId,
        subjects,
        storedSelected,
    )
}
