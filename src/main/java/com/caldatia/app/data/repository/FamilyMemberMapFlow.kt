/*
 * A cold flow: nothing runs until collect is called, and each collect starts a new upstream
 * collection wrapped in a fresh collector for the same profile.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.domain.family.FamilyMemberRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mapping stage of [LocalMedicationRepository.observeFamily]. */
internal class FamilyMemberMapFlow(
    private val upstream: Flow<List<MedicationSubjectEntity>>,
    private val profileId: String,
) : Flow<List<FamilyMemberRow>> {
    override suspend fun collect(collector: FlowCollector<List<FamilyMemberRow>>) {
        // Upstream exceptions and cancellation pass through this call unchanged.
        upstream.collect(FamilyMemberMapCollector(collector, profileId))
    }
}
