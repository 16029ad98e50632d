/*
 * Decides whether an occurrence is still pending or snoozed and is scheduled strictly after the
 * edit time.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

object MedicationEditBoundary {
    fun isReplaceableFuture(occurrence: DoseOccurrenceEntity, editAtEpochMillis: Long): Boolean =
        occurrence.lifecycleState in setOf("PENDING", "SNOOZED") &&
            occurrence.scheduledAtEpochMillis > editAtEpochMillis
}
