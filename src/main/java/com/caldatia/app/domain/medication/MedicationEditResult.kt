/*
 * Carries a medication edit's occurrence lists: removed future doses, created doses, and arm.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

data class MedicationEditResult(
    val removedFuture: List<DoseOccurrenceEntity>,
    val created: List<DoseOccurrenceEntity>,
    val arm: List<DoseOccurrenceEntity>,
)
