/*
 * Reports the occurrences a retirement removed, or alreadyRetired true with an empty list.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

data class MedicationRetirementResult(
    val removedFuture: List<DoseOccurrenceEntity>,
    val alreadyRetired: Boolean,
)
