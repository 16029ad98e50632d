package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

/** Pure subject selection logic. */
object SubjectSelection {

    /**
     * Resolve which subject a picker selection means. An unset, inactive,
     * or foreign id (another account's row) resolves to the account's
     * primary, so a stale selection can never leak across users.
     */
    fun resolve(
        ownerUid: String,
        subjects: List<MedicationSubjectEntity>,
        selectedId: String?
    ): MedicationSubjectEntity? {
        // An inactive primary is skipped, so this returns null when no active primary exists.
        val usable = subjects.filter { it.ownerUid == ownerUid && it.isActive }
        return usable.firstOrNull { it.id == selectedId }
            ?: usable.firstOrNull { it.isPrimary }
    }

    fun selector(
        ownerUid: String,
        subjects: List<MedicationSubjectEntity>,
        selectedId: String?
    ): SubjectSelectorState {
        val resolved = resolve(ownerUid, subjects, selectedId)
        // Uses the same filter as resolve, so selectedId is always one of the choices or null. The
        // primary comes first, then the rest by displayName, e.g. "Me", "Bob", "Zoe".
        val choices = subjects
            .filter { it.ownerUid == ownerUid && it.isActive }
            .sortedWith(compareByDescending<MedicationSubjectEntity> { it.isPrimary }
                .thenBy { it.displayName })
            .map { SubjectChoice(it.id, SubjectLabels.selector(it)) }
        // When nothing resolves, selectedId stays null but the label still reads "Me".
        return SubjectSelectorState(
            selectedId = resolved?.id,
            label = resolved?.let(SubjectLabels::selector) ?: SubjectLabels.PRIMARY,
            choices = choices
        )
    }
}
