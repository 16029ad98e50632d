/*
 * Checks a new family member's name and relationship and builds the stored entity. create runs
 * validate again, so invalid input throws instead of being saved.
 */
package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

object FamilyMemberDraft {
    const val NAME_REQUIRED = "Enter a name."
    const val RELATIONSHIP_REQUIRED = "Choose a relationship."

    fun validate(name: String, relationship: String): String? = when {
        // The name is checked first, so when both fields are bad only NAME_REQUIRED is reported.
        name.trim().isEmpty() -> NAME_REQUIRED
        relationship !in SubjectRelationships.family -> RELATIONSHIP_REQUIRED
        else -> null
    }

    fun create(
        ownerUid: String,
        name: String,
        relationship: String,
        nowEpochMillis: Long,
        id: String,
    ): MedicationSubjectEntity {
        val error = validate(name, relationship)
        // require throws IllegalArgumentException carrying the validation message.
        require(error == null) { error ?: "Family member is incomplete" }
        // The stored name is trimmed and capped at 40 characters, so a 50-character name keeps its
        // first 40. The id comes from the caller.
        return MedicationSubjectEntity(
            id,
            ownerUid,
            name.trim().take(40),
            relationship,
            false,
            true,
            nowEpochMillis,
            null,
        )
    }
}
