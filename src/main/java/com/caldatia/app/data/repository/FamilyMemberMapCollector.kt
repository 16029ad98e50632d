/*
 * Turns each list of medication subjects from upstream into a list of family rows for one profile
 * and passes it straight to the downstream collector. No state is kept between emissions, so each
 * list is handled on its own.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.domain.family.FamilyMemberRow
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the subjects owned by the profile and emits them as family rows. */
internal class FamilyMemberMapCollector(
    private val collector: FlowCollector<List<FamilyMemberRow>>,
    private val profileId: String,
) : FlowCollector<List<MedicationSubjectEntity>> {
    /**
     * Each upstream list produces exactly one downstream emission in upstream order, even when
     * nothing matches; for example, three subjects with none owned by profileId emit an empty
     * list.
     */
    override suspend fun emit(value: List<MedicationSubjectEntity>) {
        collector.emit(
            value.filter { it.ownerUid == profileId }.map { subject ->
                FamilyMemberRow(
                    subject.id,
                    subject.displayName,
                    subject.relationship,
                    subject.isPrimary,
                    subject.isActive,
                )
            },
        )
    }
}
