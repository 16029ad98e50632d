package com.caldatia.app.domain.dashboard

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity

/**
 * Assembles the dashboard's dose lists — a pure join against the medications in scope, so the
 * rules are testable without Room.
 *
 * [active] joins occurrences to the in-scope medications; [needsAttention] adds the pending
 * occurrences whose medication is not in scope, labeled from the name/dosage stored on the
 * occurrence.
 */
object DashboardDoseLists {
    /**
     * Occurrences of [medications], labeled from the medication. Occurrences whose medication is
     * not in [medications] are dropped.
     */
    fun active(
        occurrences: List<DoseOccurrenceEntity>,
        medications: List<MedicationEntity>,
    ): List<DoseRecord> {
        // On duplicate medication ids, associate keeps the last entry.
        val nameById = medications.associate { it.id to it.name }
        val dosageById = medications.associate { it.id to it.dosage }
        return occurrences.mapNotNull { occurrence ->
            val name = nameById[occurrence.medicationId] ?: return@mapNotNull null
            record(occurrence, name, dosageById[occurrence.medicationId])
        }
    }

    /**
     * The [active] list plus pending occurrences whose medication is not in [medications],
     * labeled from the snapshot stored on the occurrence.
     */
    fun needsAttention(
        occurrences: List<DoseOccurrenceEntity>,
        medications: List<MedicationEntity>,
    ): List<DoseRecord> {
        val scoped = medications.map { it.id }.toSet()
        // Only PENDING qualifies, so out-of-scope SNOOZED occurrences appear in neither list.
        // Labels come from the occurrence's stored snapshot because no medication entity is
        // available.
        val droppedOpen = occurrences
            .filter { it.medicationId !in scoped && it.lifecycleState == "PENDING" }
            .map { record(it, it.medicationDisplayName, it.medicationDosageText) }
        // The two parts never overlap because scoped ids are filtered out. In-scope records come
        // first and nothing is re-sorted.
        return active(occurrences, medications) + droppedOpen
    }

    private fun record(
        occurrence: DoseOccurrenceEntity,
        name: String,
        dosage: String?,
    ): DoseRecord = DoseRecord(
        name,
        dosage,
        occurrence.scheduledAtEpochMillis,
        occurrence.snoozedUntilEpochMillis,
        occurrence.closedAtEpochMillis,
        occurrence.lifecycleState,
        occurrence.id,
    )
}
