/*
 * Turns stored dose occurrences into history records for one profile, keeping their input order.
 */
package com.caldatia.app.domain.history

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.domain.dashboard.DoseRecord

/** Maps a profile's dose occurrences to history records. */
object HistoryDoseRecords {

    /**
     * Other profiles' occurrences are dropped, not rejected, so an empty or wholly foreign list
     * yields an empty result. Each kept occurrence copies its fields one to one, with its id as
     * occurrenceId.
     */
    fun fromProfile(
        profileId: String,
        occurrences: List<DoseOccurrenceEntity>,
    ): List<DoseRecord> = occurrences
        .filter { it.profileId == profileId }
        .map { occurrence ->
            DoseRecord(
                medicationName = occurrence.medicationDisplayName,
                dosage = occurrence.medicationDosageText,
                scheduledAtEpochMillis = occurrence.scheduledAtEpochMillis,
                snoozedUntilEpochMillis = occurrence.snoozedUntilEpochMillis,
                closedAtEpochMillis = occurrence.closedAtEpochMillis,
                lifecycleState = occurrence.lifecycleState,
                occurrenceId = occurrence.id,
            )
        }
}
