/*
 * Decides whether a family member may be removed, returning null when it may or else the message
 * to show.
 */
package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

object FamilyMemberArchive {
    const val PROTECTED = "Primary Me cannot be removed."
    const val UNAVAILABLE = "This family member is no longer available."

    fun allowed(subject: MedicationSubjectEntity?, ownerUid: String): String? =
        when {
            // Missing or foreign subjects are checked first, so another owner's primary gets
            // UNAVAILABLE rather than PROTECTED.
            subject == null || subject.ownerUid != ownerUid -> UNAVAILABLE
            subject.isPrimary -> PROTECTED
            !subject.isActive -> UNAVAILABLE
            else -> null
        }
}
