/*
 * Keeps only the occurrences whose profileId equals ownerUid and whose lifecycleState is exactly
 * "PENDING" or "SNOOZED". Input order is preserved.
 */
package com.caldatia.app.domain.account

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

object AccountReminderCleanup {
    fun occurrencesToCancel(
        occurrences: List<DoseOccurrenceEntity>,
        ownerUid: String,
    ): List<DoseOccurrenceEntity> =
        occurrences.filter { occurrence ->
            occurrence.profileId == ownerUid &&
                occurrence.lifecycleState in setOf("PENDING", "SNOOZED")
        }
}
