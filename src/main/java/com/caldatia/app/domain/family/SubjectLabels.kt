package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

/**
 * Centralized subject naming. Patient names always come from
 * [MedicationSubjectEntity.displayName].
 */
object SubjectLabels {
    /**
     * PrimarySubjectPlan compares displayName against FALLBACK_NAME to decide renames. Changing
     * that value changes which primaries get renamed.
     */
    const val PRIMARY = "Me"
    const val FALLBACK_NAME = "Me"

    /** Short selector label, e.g. ["Me", "Father"]. */
    fun selector(subject: MedicationSubjectEntity): String =
        if (subject.isPrimary) PRIMARY else subject.displayName

    /** "Adding medication for Father" / "...for Me". */
    fun addingFor(subject: MedicationSubjectEntity): String =
        "Adding medication for ${selector(subject)}"

    /**
     * Trimmed, unlike selector, which returns displayName untrimmed.
     */
    fun patientName(subject: MedicationSubjectEntity): String =
        subject.displayName.trim()
}
