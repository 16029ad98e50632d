/*
 * Runs one medication edit in a fixed order and returns the edit's result. The domain edit goes
 * first and persists through a fresh LocalMedicationEditWriter; the repository's supply update
 * comes second.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.MedicationEdit
import com.caldatia.app.domain.medication.MedicationEditResult
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

// Applies MedicationEdit.apply against a LocalMedicationEditWriter with random
// UUID ids, then re-applies the supply settings of the draft.
internal class LocalMedicationEditAction(
    private val medication: MedicationEntity,
    private val draft: AddMedicationDraft,
    private val profileId: String,
    private val nowEpochMillis: Long,
    private val zone: ZoneId,
    private val today: LocalDate,
    private val repository: LocalMedicationRepository,
    private val medicationId: String,
) {

    suspend operator fun invoke(): MedicationEditResult {
        val result = MedicationEdit.apply(
            medication,
            draft,
            profileId,
            nowEpochMillis,
            zone,
            today,
            { UUID.randomUUID().toString() },
            LocalMedicationEditWriter(repository),
        )
        // Runs only after MedicationEdit.apply returns, so if apply throws the supply update is
        // skipped. It uses the separate medicationId field, not the medication entity's own id.
        repository.applySupply(medicationId, profileId, draft, nowEpochMillis)
        return result
    }
}
