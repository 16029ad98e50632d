package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

/**
 * Which open occurrences a reschedule or cancellation may touch: only the
 * given account's own occurrences.
 */
object ReminderSubjectBoundary {
    /**
     * Filters by profileId only and keeps input order. Empty input gives an empty list.
     */
    fun occurrenceIdsForAccount(open: List<DoseOccurrenceEntity>, ownerUid: String): List<String> =
        open.filter { it.profileId == ownerUid }.map { it.id }
}
