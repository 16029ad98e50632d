package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity

/**
 * Seeding policy for the account's primary subject.
 *
 * Exactly one primary per account scope, named after the preferred name
 * (falling back to "Me"), relationship "Me".
 *
 * Pure and side-effect free: returns exactly what the caller should
 * insert/rename.
 */
object PrimarySubjectPlan {

    data class Result(
        /** Primary to insert, or null when one already exists for this user. */
        val insert: MedicationSubjectEntity?,
        /** Id of the existing primary whose display name should become [renameTo]. */
        val renamePrimaryId: String?,
        val renameTo: String?,
        /** Id of the account's primary subject. */
        val primaryId: String
    )

    /**
     * newId is used only when no primary exists. Otherwise primaryId is the existing row's id.
     */
    fun plan(
        ownerUid: String,
        preferredName: String,
        subjects: List<MedicationSubjectEntity>,
        nowEpochMillis: Long,
        newId: String
    ): Result {
        /**
         * Subjects of other accounts are ignored, so their primaries never count as this account's
         * primary.
         */
        val owned = subjects.filter { it.ownerUid == ownerUid }
        /**
         * If several rows are marked primary, the first in list order wins.
         */
        val existing = owned.firstOrNull { it.isPrimary }
        /**
         * Blank or whitespace-only names fall back to "Me", so name is never empty. For example, "
         * Ana " becomes "Ana".
         */
        val name = preferredName.trim().ifBlank { SubjectLabels.FALLBACK_NAME }
        return if (existing == null) {
            // Seed the account's own profile as primary even alongside other
            // subjects.
            val primary = MedicationSubjectEntity(
                id = newId,
                ownerUid = ownerUid,
                displayName = name,
                relationship = SubjectRelationships.ME,
                isPrimary = true,
                isActive = true,
                createdAtEpochMillis = nowEpochMillis,
                archivedAtEpochMillis = null
            )
            Result(primary, null, null, primary.id)
        } else {
            // Only a primary still carrying the default name is renamed to
            // the preferred name.
            val reset = name.isNotEmpty() &&
                    existing.displayName == SubjectLabels.FALLBACK_NAME &&
                    existing.displayName != name
            Result(
                null,
                if (reset) existing.id else null,
                if (reset) name else null,
                existing.id
            )
        }
    }

    /**
     * Account-owned, still-unassigned medications that should be attached
     * to the account's primary subject. Only rows stamped with this
     * user's profile id qualify, and no subjectId is overwritten.
     */
    fun medicationIdsToAttach(
        ownerUid: String,
        medications: List<MedicationEntity>
    ): List<String> = medications
        .filter { it.profileId == ownerUid && it.subjectId.isNullOrBlank() }
        .map { it.id }
}
