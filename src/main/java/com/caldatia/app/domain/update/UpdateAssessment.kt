/*
 * Sealed set of seven update-assessment outcomes, so an exhaustive when over it must handle each.
 */
package com.caldatia.app.domain.update

sealed interface UpdateAssessment {
    /**
     * The only outcome that carries data.
     */
    data class Available(
        val notice: AppUpdateNotice,
    ) : UpdateAssessment

    data object Current : UpdateAssessment
    data object Dismissed : UpdateAssessment
    data object Ineligible : UpdateAssessment
    data object OlderRejected : UpdateAssessment
    data object Rejected : UpdateAssessment
    data object Unavailable : UpdateAssessment
}
