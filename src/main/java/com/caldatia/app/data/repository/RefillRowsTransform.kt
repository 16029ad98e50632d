/*
 * Combines the latest subjects, stored selection, medications, supplies and ledger into refill
 * rows for one profile. It first resolves the selected subject and narrows the medications to
 * those active in its care scope. It then projects the rows from those medications together with
 * the supplies and ledger.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.family.CareScope
import com.caldatia.app.domain.family.SubjectSelection
import com.caldatia.app.domain.supply.RefillProjection
import com.caldatia.app.domain.supply.RefillRow

/** Transform of the five-source refill combine. */
internal class RefillRowsTransform(
    private val profileId: String,
) {
    suspend operator fun invoke(
        subjects: List<MedicationSubjectEntity>,
        storedSelected: String?,
        medications: List<MedicationEntity>,
        supplies: List<MedicationSupplyEntity>,
        ledger: List<SupplyLedgerEntryEntity>,
    ): List<RefillRow> {
        // resolve may return null, in which case a null subject id goes to activeMedications,
        // which decides the scope.
        val subject = SubjectSelection.resolve(profileId, subjects, storedSelected)
        return RefillProjection.rows(
            CareScope.activeMedications(profileId, subject?.id, medications),
            supplies,
            ledger,
        )
    }
}
