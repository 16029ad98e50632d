/*
 * Rechecks that a subject captured earlier still belongs to this owner, keeps its id and is
 * active.
 */
package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

object AddMedicationSubject {
    /**
     * A null subject always yields false.
     */
    fun stillValid(
        subject: MedicationSubjectEntity?,
        ownerUid: String,
        capturedSubjectId: String,
    ): Boolean = subject != null &&
        subject.ownerUid == ownerUid &&
        subject.id == capturedSubjectId &&
        subject.isActive
}
